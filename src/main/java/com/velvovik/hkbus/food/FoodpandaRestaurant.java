/*
 * Plain data record for one restaurant, filled field by field from the JSON reply.
 */
package com.velvovik.hkbus.food;

public class FoodpandaRestaurant {
    public String name;
    public int id;
    public String descriptions;
    public double lat;
    public double lng;
    public String link;
    public double distance;
    public String image;
}
