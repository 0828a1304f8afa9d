package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu location record: a latitude and a longitude in degrees.
 */
public class LocationData {
	public double latitude;
	public double longitude;
}
