/*
 * Has the user draw a new gesture password twice and stores it once both draws agree. The lock
 * view runs in setting mode and reports each pattern through OnSettingFinish. The first draw of at
 * least four characters is kept in result and lit on the nine preview circles, and the next draw
 * is compared against it. A match saves the pattern to the shared preference and the in-memory
 * account and closes the screen; a mismatch offers a reset link that clears result and the
 * preview.
 */
package com.android.ctcf.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.view.GuestureLockView;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置手势密码
 * 
 */
public class GuesturePasswordSetActivity extends BaseActivity {
	private TextView tip_TV;
	private TextView bottom_tip_TV;
	private ImageView[] circles;
	private GuestureLockView guestureLock;
	/**
	 * The first accepted draw: null means the next draw is a first draw, and non-null means it is
	 * the confirmation.
	 */
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guesture_password_set);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("设置手势密码");
		tip_TV = (TextView) findViewById(R.id.guesture_password_set_tip);
		bottom_tip_TV = (TextView) findViewById(R.id.guesture_password_set_bottom_tip);
		// Nine preview circles, indexed 0 to 8 by the digit characters of a drawn pattern string
		// in setCircle.
		int[] ids = { R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4,
				R.id.iv5, R.id.iv6, R.id.iv7, R.id.iv8 };
		circles = new ImageView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			circles[i] = (ImageView) findViewById(ids[i]);
		}
		guestureLock = (GuestureLockView) findViewById(R.id.guesture_password_set_gl);
		guestureLock.setIsSetting(true);
		guestureLock.setOnGestureFinishListener(new GuestureLockView.OnGestureFinishListener() {

			@Override
			public void OnSettingFinish(String result) {
				// A confirmation draw is compared before the length rule, so a short second draw
				// is judged only as a mismatch.
				if (GuesturePasswordSetActivity.this.result != null) {
					if (!GuesturePasswordSetActivity.this.result.equals(result)) {
						tip_TV.setText("与上次绘制不一致，请重新绘制");
						tip_TV.setTextColor(getResources().getColor(
								R.color.dark_red));
						guestureLock.clear();
						bottom_tip_TV.setText("重置手势密码");
						// Tapping returns to the first-draw state; the link text is cleared there,
						// but the listener stays attached.
						bottom_tip_TV.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GuesturePasswordSetActivity.this.result=null;
								setCircle(null);
								tip_TV.setText("");
								bottom_tip_TV.setText("");
							}
						});
						return;
					} else {
						tip_TV.setText("");
						bottom_tip_TV.setText("");
						showToast("设置成功");
						Account account = ((MyApplication) getApplication()).getAccount();
						// The match is stored locally only, in the same preference key and account
						// field that the verify screen clears on close.
						SharePreferenceHelper.getInstance(GuesturePasswordSetActivity.this).put("gesture_password", result);
						account.setGesturePwd(result);
						finish();
						return;
					}
				}

				// Example: a three-character pattern such as "012" is rejected, while "0125" is
				// kept and lights circles 0, 1, 2 and 5.
				if (result.length() < 4) {
					tip_TV.setText("至少连接4个点，请重新绘制");
					tip_TV.setTextColor(getResources().getColor(
							R.color.dark_red));
					guestureLock.clear();
				} else {
					GuesturePasswordSetActivity.this.result = result;
					tip_TV.setText("再次绘制解锁图案");
					tip_TV.setTextColor(getResources().getColor(R.color.white));
					guestureLock.clear();
					setCircle(result);
				}
			}

			@Override
			public void OnGestureFinish(boolean connectCountEnough) {
			}
		});
	}

	/**
	 * A non-null pattern lights each digit's circle yellow without resetting the others, and null
	 * turns all nine white. Each character must be a digit from 0 to 8, or parseInt or the array
	 * index throws.
	 */
	private void setCircle(String result) {
		if (result != null) {
			char[] chars = result.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				circles[Integer.parseInt(chars[i]+"")]
						.setBackgroundResource(R.drawable.gesture_circle_yellow);
			}
		} else {
			for (int i = 0; i < circles.length; i++) {
				circles[i].setBackgroundResource(R.drawable.gesture_circle_white);
			}
		}
	}
	
	
	/**
	 * Sends key as gesture_pwd to the GESTURE_PWD endpoint for the account's id. Success stores it
	 * as the local path does; failure resets result, the tips and the preview so drawing starts
	 * over.
	 */
	private void submit(final String key) {
		Account account = ((MyApplication) getApplication())
				.getAccount();
		if (account != null) {
			JSONObject obj = new JSONObject();
			JSONObject param = new JSONObject();
			try {
				param.put("type", "accounts");
				param.put("gesture_pwd", key);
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
							showToast("设置成功");
							Account account = ((MyApplication) getApplication()).getAccount();
							SharePreferenceHelper.getInstance(GuesturePasswordSetActivity.this).put("gesture_password", key);
							account.setGesturePwd(key);
							finish();
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							handleResponseErr(error, "提交失败，请重新设置");
							GuesturePasswordSetActivity.this.result=null;
							tip_TV.setText("");
							bottom_tip_TV.setText("");
							setCircle(null);
						}
					}, Object.class);
			sendRequest(request, true);
		}
	}

}
