// Stand-in for the Baidu map view: no map tiles; it shows its markers' icons and the shown info window centred on a plain background.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap mMap = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffe8e4d8);
	}

	public BaiduMap getMap() { return mMap; }

	// Lifecycle calls the activity forwards; this stand-in holds nothing to pause or release.
	public void onResume() { }

	public void onPause() { }

	public void onDestroy() { }
}
