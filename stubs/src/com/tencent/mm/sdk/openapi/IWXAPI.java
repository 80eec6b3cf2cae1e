// Stand-in for the WeChat SDK's API: no WeChat app on this host, so requests are not sent.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** False: the request did not reach WeChat. */
	boolean sendReq(SendAuth.Req req);

	/** False: the intent carries nothing from WeChat, and the handler gets no call. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
