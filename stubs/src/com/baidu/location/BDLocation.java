// Stand-in for the Baidu location SDK's result: here only failures are made, so it holds an error code and no position or city.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	/** The location server could not place the device. */
	public static final int TypeServerError = 167;

	private int mLocType;

	public int getLocType() { return mLocType; }

	public void setLocType(int locType) { mLocType = locType; }

	public double getLatitude() { return 0; }

	public double getLongitude() { return 0; }

	public String getCity() { return null; }
}
