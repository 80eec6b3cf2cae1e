/*
 * Keeps the signed-in Account for the whole process. getAccount returns a cached object or
 * deserializes it from the private file "account", and saveAccount and setAccount write it back.
 * setAccount(null) empties that file to log out. A static isLogin flag records the result of the
 * last load or set, so isLogin(Context) can skip the file, and checkLogin opens LoginActivity when
 * no account loads. onCreate also starts the Baidu map SDK and JPush.
 */
package com.android.ctcf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.util.SharePreferenceHelper;
import com.baidu.mapapi.SDKInitializer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MyApplication extends Application {

	/**
	 * In-memory copy of the account. Once it is non-null, getAccount returns it without touching
	 * the file. The static isLogin flag below records whether the last load or set found an
	 * account.
	 */
	private Account user;

	/**
	 * 用户是否登录
	 */
	private static boolean isLogin;

	@Override
	public void onCreate() {
		SDKInitializer.initialize(this);
		super.onCreate();

		// 调试模式
		JPushInterface.setDebugMode(false);
		JPushInterface.init(getApplicationContext());
	}

	/**
	 * 获取登录用户
	 */
	public Account getAccount() {
		// The gesture password is read again from the "gesture_password" preference on each file
		// load and overrides whatever was deserialized. Any failure, such as a missing file or one
		// left without an account, lands in the catch and yields null with isLogin false.
		if (user != null) {
			isLogin = true;
			return user;
		}
		FileInputStream in = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(in = openFileInput("account"));
			user = (Account) ois.readObject();
			user.setGesturePwd(SharePreferenceHelper.getInstance(this).getString("gesture_password", null));
			isLogin = true;
			return user;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		isLogin = false;
		return null;
	}

	/**
	 * 获取登录用户的快捷方式
	 */
	public static Account getAccount(Context context) {
		// The app's Application class must be MyApplication, or this cast throws.
		MyApplication application = (MyApplication) context.getApplicationContext();
		return application.getAccount();
	}

	/**
	 * 保存登录用户
	 */
	public void saveAccount(Account user, boolean needReset) {
		this.user = user;
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces the earlier file, so only the newest account is kept. Write
			// errors are only printed, and the cached user stays set either way.
			out = new ObjectOutputStream(openFileOutput("account", Context.MODE_PRIVATE));
			// 重置对象流
			if (needReset) {
				out.reset();
			}
			out.writeObject(user);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 设置登录用户
	 */
	public void setAccount(Account user) {
		if (user != null) {
			this.user = user;
			this.user.setGesturePwd(SharePreferenceHelper.getInstance(this).getString("gesture_password", null));
			isLogin = true;
			saveAccount(user, false);
			// 发送登录广播
			Intent intent = new Intent("com.android.ctcf.catch");
			intent.putExtra("tag", 1);
			intent.putExtra("user_id", user.user_id);
			intent.putExtra("account", user.account);
			sendBroadcast(intent);
			if (TextUtils.isEmpty(user.getGesturePwd())) {
				boolean isFirstLogin = SharePreferenceHelper.getInstance(this).getBoolean("first_login", true);
				if (isFirstLogin) {
					SharePreferenceHelper.getInstance(this).putBoolean("first_login", false);
					Intent first = new Intent("com.android.ctcf.catch");
					first.putExtra("tag", 6);
					sendBroadcast(first);
				}
			}
		} else {
			isLogin = false;
			this.user = null;
			ObjectOutputStream out = null;
			try {
				// Opening with MODE_PRIVATE truncates the file and no account object is written,
				// so a later getAccount fails to read one and returns null.
				out = new ObjectOutputStream(openFileOutput("account", Context.MODE_PRIVATE));
				// 重置对象流
				out.reset();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static boolean isLogin(Context context) {
		// Fast path: a true flag skips the file. Otherwise getAccount loads the file and updates
		// the flag.
		if (isLogin) {
			return true;
		}
		MyApplication application = (MyApplication) context.getApplicationContext();
		return application.getAccount() != null;
	}

	/**
	 * 校验是否已经登录了，如果未登录，就调用LoginActivity
	 */
	public static void checkLogin(Activity context) {
		// A request code of -1 makes startActivityForResult behave like startActivity, so no
		// result comes back.
		checkLogin(context, -1);
	}

	/**
	 * 校验是否已经登录了，如果未登录，就调用LoginActivity， 带返回结果
	 */
	public static void checkLogin(Activity context, int requestCode) {
		if (!isLogin(context)) {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivityForResult(intent, requestCode);
		}
	}

	// 退出登录
	public static void quitLogin(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		// Logging out is setAccount(null), which clears the cache, the flag and the stored file.
		app.setAccount(null);
	}

}
