/*
 * Asks the user to redraw the stored gesture password and acts on the outcome, for the close and
 * modify flows and for the app-wide lock started through open. The type extra picks what a match
 * does: close clears the stored gesture locally and returns RESULT_OK, and any other type just
 * returns RESULT_OK. Five wrong draws in a row end the session and lead to login, and the forget
 * and other-account links end it as well. The static open methods and needPassGuesture decide when
 * this screen is pushed over the app.
 */
package com.android.ctcf.activity.more;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.dialog.CustomDialog;
import com.android.ctcf.entity.Account;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.view.GuestureLockView;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手势密码
 * 
 */
public class GuesturePasswordActivity extends BaseActivity implements View.OnClickListener {

	/**验证密码类型*/
	public static final int TYPE_CLOSE = 0;//关闭
	public static final int TYPE_MODIFY = 1;//修改
	/**
	 * Read from the "type" extra, and -1 when absent, as when launched through open; every value
	 * other than TYPE_CLOSE takes the plain RESULT_OK path on a match.
	 */
	private int type;//加锁类型
	
	private TextView tip_TV;
	private TextView account_TV;
	private TextView forget_pwd_TV;
	private GuestureLockView guestureLock;
	private Account account;
	/**
	 * Wrong draws so far, starting at 0; it drives the remaining-tries text and the lockout on the
	 * fifth miss.
	 */
	private int pwd_count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guesture_password);
		findViews();
	}
	
	private TextView other_account_Tv;
	
	private void findViews() {
		type = getIntent().getIntExtra("type", -1);
		tip_TV = (TextView) findViewById(R.id.guesture_password_tip);
		account_TV = (TextView) findViewById(R.id.guesture_password_account);
		forget_pwd_TV = (TextView) findViewById(R.id.guesture_password_forget);
		other_account_Tv = (TextView) findViewById(R.id.guesture_password_other_account);
		forget_pwd_TV.setOnClickListener(this);
		other_account_Tv.setOnClickListener(this);
		guestureLock = (GuestureLockView) findViewById(R.id.guesture_password_gl);
		account = ((MyApplication) getApplication()).getAccount();
		// Requires an account to be present, since its account name and gesture are read without a
		// null check.
		account_TV.setText(account.account);
		// The stored gesture string is handed to the lock view, whose verdict arrives in
		// OnGestureFinish.
		guestureLock.setKey(account.getGesturePwd());
		guestureLock.setOnGestureFinishListener(new GuestureLockView.OnGestureFinishListener() {
			@Override
			public void OnSettingFinish(String result) {
				
			}
			@Override
			public void OnGestureFinish(boolean result) {
				if (result) {
					if(type==TYPE_CLOSE){
						showToast("关闭成功");
						// Close clears the gesture in both places it is kept, the shared
						// preference and the in-memory account, so the manager screen's onResume
						// then shows it as off.
						SharePreferenceHelper.getInstance(GuesturePasswordActivity.this).remove("gesture_password");
						MyApplication.getAccount(GuesturePasswordActivity.this).setGesturePwd(null);
						setResult(RESULT_OK);
						finish();
					}else{
						setResult(RESULT_OK);
						finish();
					}
				} else {
					if(pwd_count<4){
						// Example: the first miss has pwd_count 0, shows 4 tries left and sets it
						// to 1; the fourth miss shows 1 left and sets 4, so the fifth miss takes
						// the lockout branch.
						tip_TV.setText("密码错误，还可以输入"+(4-pwd_count)+"次");
						pwd_count++;
						guestureLock.clear();
						
					}else{
						tip_TV.setText("密码输入次数已达上限");
						guestureLock.clear();
						// The lock view is disabled and quitLogin is called before the dialog
						// appears, so the session is ended even if the dialog is never confirmed.
						guestureLock.setEnabled(false);
						MyApplication.quitLogin(GuesturePasswordActivity.this);
						//弹出对话框 
						CustomDialog.Builder builder = new CustomDialog.Builder(GuesturePasswordActivity.this);
						builder.setMessage("您已经连续5次输错手势，请重新登录");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Confirming opens login without a login_type extra, unlike the
								// forget and other-account paths, which pass 2.
								Intent intent = new Intent(GuesturePasswordActivity.this,LoginActivity.class);
								startActivity(intent);
								SharePreferenceHelper.getInstance(GuesturePasswordActivity.this).remove("gesture_password");
								MyApplication.quitLogin(GuesturePasswordActivity.this);
								finish();
							}
						});
						builder.create().show();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guesture_password_forget:
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("忘记手势密码，需要重新登录");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(GuesturePasswordActivity.this,LoginActivity.class);
					intent.putExtra("login_type", 2);
					startActivity(intent);
					// Forget removes the stored gesture preference before quitLogin, while the
					// other-account path below calls quitLogin without removing it.
					SharePreferenceHelper.getInstance(GuesturePasswordActivity.this).remove("gesture_password");
					MyApplication.quitLogin(GuesturePasswordActivity.this);
					finish();
				}
			});
			builder.create().show();
			break;
		case R.id.guesture_password_other_account:
			Intent intent = new Intent(this,LoginActivity.class);
			intent.putExtra("login_type", 2);
			startActivity(intent);
			MyApplication.quitLogin(this);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 提交密码
	 */
	private void submit() {
		// Sends an empty gesture_pwd to the GESTURE_PWD endpoint built from the account id. On
		// success it reports the close and returns RESULT_OK; on error it clears the drawn pattern
		// and the tip.
		Account account = ((MyApplication) getApplication())
				.getAccount();
		if (account != null) {
			JSONObject obj = new JSONObject();
			JSONObject param = new JSONObject();
			try {
				param.put("type", "accounts");
				param.put("gesture_pwd", "");
				obj.put("data", param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 请求属性
			LoanRequest request = new LoanRequest(this, HttpUrl.GESTURE_PWD.url + account.id
					+ "/gesture-pwd", HttpUrl.GESTURE_PWD.method, obj,
					new LoanRequest.LoanListener<Object>() {

						@Override
						public void onResponse(Object response) {
							showToast("关闭成功");
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							handleResponseErr(error, "关闭失败，请重试");
							guestureLock.clear();
							tip_TV.setText("");
						}
					}, Object.class);
			sendRequest(request, true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes only for the close and modify types, returning RESULT_CANCELED so the
		// manager restores its switch; for any other type the press is consumed and the screen
		// stays.
		if(type==TYPE_CLOSE||type==TYPE_MODIFY){
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	/**
	 * 开启手势密码页面
	 */
	public static void open(Context context, boolean newTask) {
		// Starts this screen only when the account has a stored gesture and needPassGuesture
		// reports this app's own activity in front. With newTask false, CLEAR_TOP plus SINGLE_TOP
		// reuse an existing instance; newTask true adds NEW_TASK, which Android requires when the
		// context is not an Activity.
		Account account = ((MyApplication) context.getApplicationContext())
				.getAccount();
		// 已经登录且需要手势密码则启动手势密码页面
		if (account != null && !TextUtils.isEmpty(account.getGesturePwd())) {
			if(GuesturePasswordActivity.needPassGuesture(context)){				
				Intent inent = new Intent(context, GuesturePasswordActivity.class);
				if (!newTask) {
					inent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					inent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else {
					inent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					inent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				context.startActivity(inent);
			}
		}
	}
	

	public static void open(Context context) {
		Account account = ((MyApplication) context.getApplicationContext())
				.getAccount();
		// Same gesture check but without needPassGuesture; SINGLE_TOP with CLEAR_TOP hands the
		// intent to an instance already on top instead of stacking another.
		if (account != null && !TextUtils.isEmpty(account.getGesturePwd())) {
			Intent inent = new Intent(context, GuesturePasswordActivity.class);
			inent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			inent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(inent);
		}
	}
	
	/**
	 * 是否需要手势密码
	 */
	public static boolean needPassGuesture(Context context){
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top activity of the most recent task. If its short class name contains
		// GuesturePasswordActivity the result is false, and a top activity from another package is
		// also false, so only another activity of this app gives true.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		String className = cn.getShortClassName();
		if (className != null && className.contains("GuesturePasswordActivity")) {
			// 手势密码页面已在最上层
			return false;
		} else {
			if (!TextUtils.isEmpty(currentPackageName)
					&& currentPackageName.equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

}
