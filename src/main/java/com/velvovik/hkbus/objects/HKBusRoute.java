/*
 * Data holder pairing a route's id and name with company fields and start and end strings.
 */
package com.velvovik.hkbus.objects;

public class HKBusRoute {
	
	public String company_code;
	public String company_name;
	public String start;
	public String end;
	
	public int route_id;
	public String route_name;
}
