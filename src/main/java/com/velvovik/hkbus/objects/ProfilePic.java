/*
 * Data holder pairing a name with a URL string.
 */
package com.velvovik.hkbus.objects;

public class ProfilePic {
	
	public String name;
	
	
	public String url;
}
