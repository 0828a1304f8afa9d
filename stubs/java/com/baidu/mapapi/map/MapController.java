package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map controller: keeps the centre and zoom its MapView reports.
 */
public class MapController {
	GeoPoint mCenter;
	float mZoom = 12;

	public void setCenter(GeoPoint center) {
		mCenter = center;
	}

	public float setZoom(float zoom) {
		mZoom = zoom;
		return mZoom;
	}
}
