// Stand-in for the Baidu map controller: keeps the markers, the map status and the shown info window in memory and as views in its MapView; a tap on a marker's icon calls the marker click listener.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mView;
	private final List<Marker> mOverlays = new ArrayList<Marker>();
	private InfoWindow mInfoWindow;
	private OnMarkerClickListener mOnMarkerClickListener;

	BaiduMap(MapView view) { mView = view; }

	public Marker addOverlay(OverlayOptions options) {
		final Marker marker = options.createMarker();
		mOverlays.add(marker);
		ImageView icon = new ImageView(mView.getContext());
		if (marker.getIcon() != null) icon.setImageResource(marker.getIcon().resId);
		icon.setTag(marker);
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnMarkerClickListener != null) mOnMarkerClickListener.onMarkerClick(marker);
			}
		});
		mView.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return marker;
	}

	/** The markers added, in order; each one's icon view in the MapView carries the marker as its tag. */
	public List<Marker> getOverlays() { return mOverlays; }

	public void setMapStatus(MapStatusUpdate update) {}

	public void showInfoWindow(InfoWindow info) {
		hideInfoWindow();
		mInfoWindow = info;
		info.getView().setTranslationY(info.getYOffset());
		mView.addView(info.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) mView.removeView(mInfoWindow.getView());
		mInfoWindow = null;
	}

	/** The info window shown now, or null. */
	public InfoWindow getInfoWindow() { return mInfoWindow; }

	public void setOnMarkerClickListener(OnMarkerClickListener listener) { mOnMarkerClickListener = listener; }
}
