/*
 * Plain data holder for a destination's id, name, address and latitude/longitude.
 */
package com.velvovik.hkbus.objects;

public class Destination {

	public int id;
	public String name;
	public String address;
	public double lat;
	public double lng;

}
