// Stand-in for the WeChat SDK's API factory: grants nothing (no WeChat app on this host).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) { return false; }

			public boolean sendReq(SendAuth.Req req) { return false; }

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) { return false; }
		};
	}
}
