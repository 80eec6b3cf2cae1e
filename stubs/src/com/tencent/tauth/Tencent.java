// Stand-in for the QQ SDK's entry point: grants nothing (no QQ app on this host), so it has no results to take.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) { return new Tencent(); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
