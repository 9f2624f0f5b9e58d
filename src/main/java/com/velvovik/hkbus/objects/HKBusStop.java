/*
 * Data holder for a stop's sequence number, name, coordinates and fare text.
 */
package com.velvovik.hkbus.objects;

public class HKBusStop {
	
	public int stop_seq;
	public String stop_name;
	public double lat;
	public double lng;
	public String fare;
	
}
