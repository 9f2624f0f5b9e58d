/*
 * Data holder for a place category: its id, title and an image reference.
 */
package com.velvovik.hkbus.object;

public class PlaceCategory {

    public int id;
    public String title;
    public String image;
}
