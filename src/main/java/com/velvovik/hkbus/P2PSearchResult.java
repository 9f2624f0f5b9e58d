/*
 * Holds one point-to-point search result as a list of legs; each leg names a company and route,
 * its two ends, and the stops to board and leave by name, coordinates and sequence number.
 */
package com.velvovik.hkbus;

import java.util.ArrayList;

public class P2PSearchResult {
    public ArrayList<Leg> legs;

    public static class Leg {
        public String company_code;
        public String company_name;
        public String route;
        public int route_id;
        public String start;
        public String end;
        public String get_on_stop;
        public double get_on_stop_lat;
        public double get_on_stop_lng;
        public int on_stop_seq;
        public String get_off_stop;
        public double get_off_stop_lat;
        public double get_off_stop_lng;
        public int off_stop_seq;
        public int route_seq;
    }
}
