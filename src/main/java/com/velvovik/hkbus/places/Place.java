/*
 * Data holder for a place item with a string id, title, image, content and district.
 */
package com.velvovik.hkbus.places;

public class Place {

	public String item_id;
	public String title;
	public String image;
	public String content;
	public String district;
	
}
