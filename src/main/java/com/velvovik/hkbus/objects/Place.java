/*
 * Data holder for a place's title, link, photo URL, text distance, timestamp, coordinates and
 * district.
 */
package com.velvovik.hkbus.objects;

public class Place {

	public int id;
	public String title;
	public String link;
	public String photo_url;
	public String distance;
	public String timestamp;
	public double lat;
	public double lng;
	public String district;

}
