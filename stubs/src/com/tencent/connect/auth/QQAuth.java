// Stand-in for the QQ sign-in SDK: grants nothing (no QQ app on this host); login reports an error.
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQAuth {
	private final QQToken mToken = new QQToken();

	/**
	 * Both arguments ignored here.
	 */
	public static QQAuth createInstance(String appId, Context context) { return new QQAuth(); }

	public void login(Activity activity, String scope, IUiListener listener) {
		listener.onError(new UiError());
	}

	public QQToken getQQToken() { return mToken; }
}
