// Stand-in for the Baidu location SDK's request options: accepted, with no effect (no fix is made here).
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {}

	public void setCoorType(String coorType) {}
}
