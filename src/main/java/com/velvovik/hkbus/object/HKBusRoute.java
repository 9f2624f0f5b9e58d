/*
 * Data holder for a bus route: its company, route name and id, and its start and end points.
 */
package com.velvovik.hkbus.object;

public class HKBusRoute {

    public String company_code;
    public String company_name;
    public String start;
    public String end;
    public String route_name;
    public int route_id;

}
