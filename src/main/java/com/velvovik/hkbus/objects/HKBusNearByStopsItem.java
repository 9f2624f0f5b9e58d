/*
 * Data holder for one nearby-stop result, combining route and company fields with a stop, its
 * sequence, coordinates and a text distance.
 */
package com.velvovik.hkbus.objects;

public class HKBusNearByStopsItem {
	
	public int type;
	public int route_id;
	public int route_seq;
	public String route_name;
	public String company_code;
	public String company_name;
	public String stop;
	public int stop_seq;
	public String distance;
	public String start;
	public String end;
	public String destination;
	public double geo_lat;
	public double geo_lng;
	
	
}
