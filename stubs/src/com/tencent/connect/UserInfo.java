// Stand-in for the QQ SDK's user info request: grants nothing (no QQ app on this host); it reports an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {}

	public void getUserInfo(IUiListener listener) {
		listener.onError(new UiError());
	}
}
