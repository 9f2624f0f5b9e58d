/*
 * Data holder for one category row: id, title and image URL, filled from each JSON object by the
 * category list task.
 */
package com.velvovik.hkbus.places;

public class PlaceCategory {
	public int id;
	public String title;
	public String image;
}
