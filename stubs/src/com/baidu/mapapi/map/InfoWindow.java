// Stand-in for the Baidu map SDK's info window: a view shown above a point.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	private final View mView;
	private final int mYOffset;

	/**
	 * The position is dropped here; the SDK anchors the window at it.
	 */
	public InfoWindow(View view, LatLng position, int yOffset) {
		mView = view;
		mYOffset = yOffset;
	}

	public View getView() { return mView; }

	public int getYOffset() { return mYOffset; }
}
