// Stand-in for the Baidu map SDK's coordinate: the map shows no tiles, so the point is not kept.
package com.baidu.mapapi.model;

public class LatLng {
	public LatLng(double latitude, double longitude) {}
}
