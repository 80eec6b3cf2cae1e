/*
 * Keeps one helper bound to the application context over the private "ctcf" preferences file, and
 * reads or writes string, boolean and long values by key. Each write and remove commits
 * synchronously, so the value is stored when the call returns.
 */
package com.android.ctcf.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SharePreferenceHelper {

	private static SharePreferenceHelper instance;
	private final Context context;
	private final SharedPreferences sp;

	private SharePreferenceHelper(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("ctcf", Context.MODE_PRIVATE);
	}

	public static synchronized SharePreferenceHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The check is made against the application context, so callers that pass different
		// activities share one instance. It is rebuilt only when that application context changes.
		if (instance == null || instance.context != app) {
			instance = new SharePreferenceHelper(app);
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return sp.getLong(key, defValue);
	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		sp.edit().remove(key).commit();
	}
}
