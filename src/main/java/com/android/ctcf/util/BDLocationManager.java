/*
 * Runs one-shot device positioning through one Baidu LocationClient per application context.
 * startLocation starts the client, and the first result in onReceiveLocation stops it again. The
 * fix is kept only if it came from GPS or the network, and the registered listener is told of
 * success or failure. The instance and its last fix are shared by every caller that passes the
 * same application context.
 */
package com.android.ctcf.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Locates the device once per startLocation through Baidu's location client and keeps the last
 * fix; the listener hears of success or failure.
 */
public class BDLocationManager implements BDLocationListener {

	private static BDLocationManager instance;
	private final Context context;
	private final LocationClient client;
	private BDLocation location;
	private onLocSuccessListener listener;

	public interface onLocSuccessListener {
		void locationSuccess(BDLocation location);

		void locationFailure();
	}

	private BDLocationManager(Context context) {
		this.context = context;
		client = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Fixes come in the bd09ll coordinate type, so latitude and longitude are in Baidu's
		// coordinate system.
		option.setCoorType("bd09ll");
		client.setLocOption(option);
		client.registerLocationListener(this);
	}

	public static synchronized BDLocationManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new instance is built when none exists or when the application context differs from
		// the one the held instance was made with; the held instance is then replaced.
		if (instance == null || instance.context != app) {
			instance = new BDLocationManager(app);
		}
		return instance;
	}

	/** The last fix, or null if none was made. */
	public BDLocation getLocation() {
		return location;
	}

	public void setLocSuccessListener(onLocSuccessListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		client.start();
	}

	@Override
	public void onReceiveLocation(BDLocation loc) {
		// Stopping on the first callback makes each startLocation yield one result, so a new fix
		// needs another startLocation call.
		client.stop();
		// Only GPS and network fix types count as success. A null result or any other type is a
		// failure and keeps the previous fix.
		boolean ok = loc != null && (loc.getLocType() == BDLocation.TypeGpsLocation || loc.getLocType() == BDLocation.TypeNetWorkLocation);
		if (ok) {
			location = loc;
		}
		if (listener != null) {
			if (ok) {
				listener.locationSuccess(loc);
			} else {
				listener.locationFailure();
			}
		}
	}
}
