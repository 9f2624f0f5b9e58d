/*
 * Data holder for one stop on a route: its name, coordinates, position along the route and fare as
 * text.
 */
package com.velvovik.hkbus.object;

public class HKBusStop {

    public String stop_name;
    public double lat;
    public double lng;
    public int stop_seq;
    public String fare;

}
