package com.android.ctcf.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String telephone;
	public String name;
	public String id_card_no;
	public String id_card_type;
	public String backup_person_name;
	public String backup_person_telephone;
	/** Completeness of the user's data in percent, as text. */
	public String credit_result;
	public List<Authentication> credits;

	/**
	 * Bound to a person once the server holds a name and an ID card number.
	 */
	public boolean isBind() {
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(id_card_no);
	}

	/** A third-party authentication; type 2 Weibo, 3 WeChat, 4 QQ. */
	public static class Authentication implements Serializable {
		private static final long serialVersionUID = 1L;
		public int type;
	}
}
