/*
 * Result of a point-to-point route search, held as an ordered list of legs. Each leg names the
 * route ridden and the stops where the rider boards and gets off, with their coordinates.
 */
package com.velvovik.hkbus.object;

import java.util.ArrayList;

public class P2PSearchResult {

    public ArrayList<Leg> legs;

    public static class Leg {
        public int route_id;
        public String company_name;
        public String company_code;
        public String route;
        public String start;
        public String end;
        /**
         * The boarding and alighting stops are identified by their sequence along the route as
         * well as by name.
         */
        public int on_stop_seq;
        public int off_stop_seq;
        public int route_seq;
        public String get_on_stop;
        public double get_on_stop_lat;
        public double get_on_stop_lng;
        public String get_off_stop;
        public double get_off_stop_lat;
        public double get_off_stop_lng;
    }
}
