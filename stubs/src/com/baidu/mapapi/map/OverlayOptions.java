// Stand-in for the Baidu map SDK's overlay options: what addOverlay turns into a marker.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Marker createMarker();
}
