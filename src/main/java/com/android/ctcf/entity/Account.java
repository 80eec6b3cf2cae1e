package com.android.ctcf.entity;

import android.content.Context;
import android.text.TextUtils;

import com.android.ctcf.MyApplication;

import java.io.Serializable;

/**
 * The logged-in account as the server answers it; MyApplication keeps it serialized in a file.
 */
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String user_id;
	public String account;
	public String nick_name;
	public String ssoToken;
	/** Set only for an account made by a third-party (WeChat, QQ, Weibo) login. */
	public String third_party_id;
	private UserInfo user_info;
	private String gesturePwd;

	public String getGesturePwd() {
		return gesturePwd;
	}

	public void setGesturePwd(String gesturePwd) {
		this.gesturePwd = gesturePwd;
	}

	public UserInfo getUserInfo() {
		return user_info;
	}

	/**
	 * Replaces the user info and writes the account out again, so the next load sees it.
	 */
	public void setUserInfo(Context context, UserInfo userInfo) {
		this.user_info = userInfo;
		((MyApplication) context.getApplicationContext()).saveAccount(this, true);
	}

	public boolean isThirdAccount() {
		return !TextUtils.isEmpty(third_party_id);
	}
}
