/*
 * One row of a nearby-stops list, pairing a route with one of its stops, the stop's coordinates
 * and a distance kept as text.
 */
package com.velvovik.hkbus.object;

public class HKBusNearByStopsItem {

    public int type;

    public int route_id;
    public int route_seq;
    public String route_name;
    public String destination;
    public String company_name;
    public String company_code;

    public int stop_seq;
    public String stop;

    public String distance;
    public double geo_lat;
    public double geo_lng;
    public String start;
    public String end;

}
