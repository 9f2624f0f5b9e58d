/*
 * Plain data holder for a named destination with its coordinates and a street address.
 */
package com.velvovik.hkbus.object;

public class Destination {
    public int id;
    public String name;
    public double lat;
    public double lng;
    public String address;
}
