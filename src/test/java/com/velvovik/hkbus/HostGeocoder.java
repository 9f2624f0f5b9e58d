package com.velvovik.hkbus;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder (robolectric.properties puts it in place of Robolectric's): reverse lookups
 * answer the addresses a test sets, and name lookups find the places a test sets by name, within
 * the bounds asked for, as the device's geocoder does. With places set to null there is no
 * backend, and name lookups give null, as the device's may.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    public static List<Address> fromLocation = new ArrayList<>();
    public static List<Address> places = new ArrayList<>();

    public static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setFeatureName(line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(fromLocation.subList(0, Math.min(maxResults, fromLocation.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        if (places == null) {
            return null;
        }
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (place.getFeatureName().equalsIgnoreCase(name.trim()) && found.size() < maxResults
                    && place.getLatitude() >= lowerLeftLatitude && place.getLatitude() <= upperRightLatitude
                    && place.getLongitude() >= lowerLeftLongitude && place.getLongitude() <= upperRightLongitude) {
                found.add(place);
            }
        }
        return found;
    }
}
