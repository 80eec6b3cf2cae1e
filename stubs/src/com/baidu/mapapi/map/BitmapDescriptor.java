// Stand-in for the Baidu map SDK's marker image: a drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	public final int resId;

	BitmapDescriptor(int resId) { this.resId = resId; }
}
