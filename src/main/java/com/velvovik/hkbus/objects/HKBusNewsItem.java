/*
 * Data holder for a news entry's text, links and images, plus app-related fields alongside the
 * is_app_ad flag.
 */
package com.velvovik.hkbus.objects;

public class HKBusNewsItem {
	
	public int id;
	public int type;
	public String title;
	public String content;
	public String timestamp;
	public String url;
	public String image;
	public String icon;
	
	public boolean is_app_ad;
	public String package_name;
	public String app_name;
	public String app_url;
	public String play_url;
	
}
