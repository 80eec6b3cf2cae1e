// Stand-in for the Baidu map SDK's marker: an icon shown on the map.
package com.baidu.mapapi.map;

public class Marker {
	private final BitmapDescriptor mIcon;

	Marker(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public BitmapDescriptor getIcon() { return mIcon; }
}
