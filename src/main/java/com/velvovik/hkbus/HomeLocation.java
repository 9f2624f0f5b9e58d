/*
 * Plain holder for a home point: its coordinates and address text.
 */
package com.velvovik.hkbus;

public class HomeLocation {
	public double lat;
	public double lng;
	public String address;
}
