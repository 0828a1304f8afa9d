package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map view, which can't be had here: an inflatable view that holds its
 * centre, zoom and overlays and draws no map.
 */
public class MapView extends View {
	private MapController mController = new MapController();
	private List<Object> mOverlays = new ArrayList<Object>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored in this stub; Baidu's MapView shows zoom buttons when on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Object> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mController.mCenter;
	}

	public float getZoomLevel() {
		return mController.mZoom;
	}

	public void refresh() {
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		mOverlays.clear();
	}
}
