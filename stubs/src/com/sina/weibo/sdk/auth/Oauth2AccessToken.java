// Stand-in for the Weibo SDK's access token, read from a sign-in result.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private final String mToken;

	private Oauth2AccessToken(String token) { mToken = token; }

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		return new Oauth2AccessToken(values == null ? null : values.getString("access_token"));
	}

	/**
	 * Unlike the SDK, ignores expiry.
	 */
	public boolean isSessionValid() { return !TextUtils.isEmpty(mToken); }

	public String getToken() { return mToken; }
}
