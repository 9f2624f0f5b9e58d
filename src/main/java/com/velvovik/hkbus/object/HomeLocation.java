/*
 * Saved home address and coordinates; PlaceDetailsActivity reads it from UserPreferences and
 * treats null as not set.
 */
package com.velvovik.hkbus.object;

public class HomeLocation {
    public String address;
    public double lat;
    public double lng;
}
