package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu "my location" overlay: holds the location it marks.
 */
public class MyLocationOverlay {
	private LocationData mData;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		mData = data;
	}
}
