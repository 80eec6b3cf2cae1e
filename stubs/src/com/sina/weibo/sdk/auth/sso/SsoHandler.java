// Stand-in for the Weibo sign-in SDK: grants nothing (no Weibo app on this host); authorize reports an exception.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {}

	public void authorize(WeiboAuthListener listener) {
		listener.onWeiboException(new WeiboException("Weibo is not installed"));
	}

	/**
	 * Empty; the SDK delivers results.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
