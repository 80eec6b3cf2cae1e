// Stand-in for the Baidu location SDK's client: this host has no location service, so every start reports a server location failure (167) to the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	public LocationClient(Context context) {}

	public void registerLocationListener(BDLocationListener listener) { mListeners.add(listener); }

	public void setLocOption(LocationClientOption option) {}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mStarted) {
					return;
				}
				BDLocation failure = new BDLocation();
				failure.setLocType(BDLocation.TypeServerError);
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) l.onReceiveLocation(failure);
			}
		});
	}

	public void stop() { mStarted = false; }

}
