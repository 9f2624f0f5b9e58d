/*
 * Plain ad record, filled from one entry of the ads JSON array.
 */
package com.velvovik.hkbus.applift;

public class GameAd {

    String title;
    String click_url;
    String icon_url;

    String store_rating;
    String installs;
    String category;
    String publisher;

}
