// Stand-in for the Baidu map controller: shows the markers' icons and the shown info window as views in its MapView; a tap on a marker's icon calls the marker click listener.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Places marker icons and the info window as centred child views of the MapView, unlike Baidu's
 * map, which draws them at their coordinates; setMapStatus does nothing here.
 */
public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mView;
	private InfoWindow mInfoWindow;
	private OnMarkerClickListener mOnMarkerClickListener;

	BaiduMap(MapView view) { mView = view; }

	public Marker addOverlay(OverlayOptions options) {
		final Marker marker = options.createMarker();
		ImageView icon = new ImageView(mView.getContext());
		if (marker.getIcon() != null) {
			icon.setImageResource(marker.getIcon().resId);
		}
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnMarkerClickListener != null) {
					mOnMarkerClickListener.onMarkerClick(marker);
				}
			}
		});
		mView.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return marker;
	}

	public void setMapStatus(MapStatusUpdate update) {}

	public void showInfoWindow(InfoWindow info) {
		hideInfoWindow();
		mInfoWindow = info;
		info.getView().setTranslationY(info.getYOffset());
		mView.addView(info.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow.getView());
		}
		mInfoWindow = null;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) { mOnMarkerClickListener = listener; }
}
