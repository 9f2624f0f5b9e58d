/*
 * Data holder for one place entry; PlaceListActivity fills only item_id, title, image and content,
 * and the other fields keep their defaults.
 */
package com.velvovik.hkbus.object;

public class Place {

    public int id;
    public String item_id;
    public String title;
    public String image;
    public String content;
    public String photo_url;
    public double lat;
    public double lng;
    public String district;
    public String timestamp;
    public String link;
    public String distance;

}
