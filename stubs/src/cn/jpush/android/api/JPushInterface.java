// Stand-in for the JPush push SDK: no push service on this host, so nothing arrives.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void setDebugMode(boolean debug) {}

	public static void init(Context context) {}
}
