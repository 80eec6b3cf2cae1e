package com.android.ctcf.util;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to text a verification code to the phone and counts the clicked button down
 * from 60 seconds, disabled meanwhile. Type "01" registration, "02" password / phone binding, "03"
 * identity binding. A screen closed during the countdown stores the time left (setLeftTime); the
 * next screen shows the rest of it (hasRemainTime, getRemainTime, showCount).
 */
public class SmsSendListener implements View.OnClickListener {

	private static final long COUNT_MILLIS = 60000;
	/** elapsedRealtime at which the stored countdown ends. */
	private static long remainEnd;

	private final Activity activity;
	private final String type;
	private String telephone;
	private long end;
	private CountDownTimer timer;

	public SmsSendListener(Activity activity, String type) {
		this.activity = activity;
		this.type = type;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	@Override
	public void onClick(View v) {
		final TextView button = (TextView) v;
		final CharSequence text = button.getText();
		// elapsedRealtime does not jump when the wall clock is changed and keeps counting in
		// sleep, so the end time stays valid.
		end = SystemClock.elapsedRealtime() + COUNT_MILLIS;
		// The button is disabled before the request goes out, so a second tap cannot ask for
		// another code while this one is in flight.
		timer = showCount(COUNT_MILLIS, button);
		JSONObject obj = new JSONObject();
		try {
			JSONObject param = new JSONObject();
			param.put("type", "sms");
			param.put("telephone", telephone);
			param.put("sms_type", type);
			obj.put("data", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Success needs no action, since the countdown is already running.
		LoanRequest<Object> request = new LoanRequest<Object>(activity, HttpUrl.SEND_SMS, obj, new LoanRequest.LoanListener<Object>() {
			@Override
			public void onResponse(Object response) {
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The button is free again at once.
				timer.cancel();
				// With end at 0, getMillisUntilFinished reports 0, so a screen closed now stores
				// no time left.
				end = 0;
				button.setText(text);
				button.setEnabled(true);
				String msg = "验证码发送失败";
				try {
					// The error body is expected as {"errors":{"title":...}}. No response, another
					// shape or a decoding failure keeps the default message.
					msg = new JSONObject(new String(error.networkResponse.data, "utf-8")).getJSONObject("errors").getString("title");
				} catch (Exception e) {
				}
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		}, Object.class);
		((BaseActivity) activity).sendRequest(request, false);
	}

	/** Milliseconds left of this listener's countdown, 0 when none runs. */
	public long getMillisUntilFinished() {
		// Clamped, so it is 0 both before any click (end 0) and after the end has passed.
		return Math.max(0, end - SystemClock.elapsedRealtime());
	}

	/** Stores the time left for the next screen; it keeps running down meanwhile. */
	public void setLeftTime(long millis) {
		// Static: one stored countdown is shared by every screen and SMS type, and a later call
		// replaces it.
		remainEnd = SystemClock.elapsedRealtime() + millis;
	}

	public static boolean hasRemainTime() {
		return getRemainTime() > 0;
	}

	public static long getRemainTime() {
		return Math.max(0, remainEnd - SystemClock.elapsedRealtime());
	}

	/**
	 * Disables the button and shows the seconds left ("60秒", "59秒", ...) until it is enabled again
	 * with its former text.
	 */
	public static CountDownTimer showCount(long millis, final TextView button) {
		// The text is captured before the label changes, so onFinish can restore it.
		final CharSequence text = button.getText();
		button.setEnabled(false);
		return new CountDownTimer(millis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounded up so the first tick reads 60秒 and the last reads 1秒. For example,
				// 59,001 ms left gives 60, and 500 ms gives 1.
				button.setText((millisUntilFinished + 999) / 1000 + "秒");
			}

			@Override
			public void onFinish() {
				button.setText(text);
				button.setEnabled(true);
			}
		}.start();
	}
}
