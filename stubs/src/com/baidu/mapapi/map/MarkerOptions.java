// Stand-in for the Baidu map SDK's marker options.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private BitmapDescriptor mIcon;

	/** The map shows its markers centred; the position is not kept. */
	public MarkerOptions position(LatLng position) { return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { mIcon = icon; return this; }

	/** Icons stack in the order added; the z-index is not kept. */
	public MarkerOptions zIndex(int zIndex) { return this; }

	@Override
	Marker createMarker() { return new Marker(mIcon); }
}
