/*
 * Registers a new account: the form takes a phone number, an SMS code, a password entered twice
 * and an optional invite code, and is checked when the register button is tapped before it is
 * posted. A successful reply shows a toast and closes the screen. An 11-character valid phone
 * number starts a background lookup. Its result, kept in hasRegister and queryingUser, blocks
 * SMS-code requests while the lookup runs and for numbers already registered. A countdown still
 * running at destroy time is saved through setLeftTime, and findViews shows a count whenever
 * SmsSendListener reports remaining time.
 */
package com.android.ctcf.activity.login;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.http.LoanRequest.LoanListener;
import com.android.ctcf.util.SmsSendListener;
import com.android.ctcf.util.Util;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements OnClickListener {

	private EditText phone_Edt, identifyingCode_Edt, password_Edt, re_password_Edt, inviteCode_Edt;

	private Button register_Btn;
	private TextView get_IdentifyingCode_Tv;
	private CheckBox read_Cbx;
	private TextView protocol_Tv;
	private ScrollView scrollview;
	private SmsSendListener smsSendListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("注册账户");

		phone_Edt = (EditText) findViewById(R.id.register_phone);
		phone_Edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// check whether the number is already registered once a full phone number is entered
				if (s.toString().length() == 11 && Util.isPhoneNumber(s.toString())) {
					hasRegister = false;
					queryAccount(s.toString());
				}
			}
		});
		identifyingCode_Edt = (EditText) findViewById(R.id.register_identifying_code);
		password_Edt = (EditText) findViewById(R.id.register_password);
		re_password_Edt = (EditText) findViewById(R.id.register_re_password);
		inviteCode_Edt = (EditText) findViewById(R.id.register_invite_code);
		register_Btn = (Button) findViewById(R.id.register_btn);
		register_Btn.setOnClickListener(this);

		get_IdentifyingCode_Tv = (TextView) findViewById(R.id.register_get_identifying_code);
		get_IdentifyingCode_Tv.setOnClickListener(this);
		// If an earlier countdown still has time left, the code link starts showing it at once
		// instead of being ready to send.
		if (SmsSendListener.hasRemainTime()) {
			SmsSendListener.showCount(SmsSendListener.getRemainTime(),
					get_IdentifyingCode_Tv);
		}

		read_Cbx = (CheckBox) findViewById(R.id.register_checkbox);
		protocol_Tv = (TextView) findViewById(R.id.register_protocol);
		protocol_Tv.setOnClickListener(this);
		scrollview = (ScrollView) findViewById(R.id.register_agreement);
		// highlight the agreement title in blue
		SpannableStringBuilder style = new SpannableStringBuilder("我已阅读并同意《示例贷注册协议》");
		// Span 8 to 15 with exclusive ends covers characters 8 through 14, the title text between
		// the angle brackets, leaving both brackets uncoloured.
		style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		protocol_Tv.setText(style);

	}
	/**
	 * True only after the lookup for the current number returned an Account.
	 */
	private boolean hasRegister;
	/**
	 * True from the start of a lookup until the reply for the newest queried number arrives.
	 */
	private boolean queryingUser;
	/**
	 * The number most recently sent to queryAccount; each reply compares its own number against
	 * it.
	 */
	private String queryPhone;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_get_identifying_code:
			// Without this wait, hasRegister could still be false for a number that turns out to
			// be registered.
			if (queryingUser) {
				showToast("正在查询该号码是否注册，请稍后");
				return;
			}
			if (hasRegister) {
				showToast("该号码已注册");
				return;
			}
			// A new listener is made on each tap and kept in the field so onDestroy can read its
			// remaining countdown.
			smsSendListener = new SmsSendListener(this, "01");
			String phone = phone_Edt.getText().toString().trim();
			if (phone.length() == 0) {
				showToast("请填写手机号码");
				return;
			}
			if (!Util.isPhoneNumber(phone)) {
				showToast("请填写有效的手机号码");
				return;
			}
			smsSendListener.setTelephone(phone);
			smsSendListener.onClick(v);
			break;
		case R.id.register_btn:
			// Checks run in order: agreement, phone, SMS code, password length, repeat match; the
			// first failure shows a toast and stops. The password is trimmed first, so " abc12 "
			// becomes "abc12", length 5, and is rejected.
			if (!read_Cbx.isChecked()) {
				showToast("请先阅读并同意示例贷注册协议");
				return;
			}
			String phone1 = phone_Edt.getText().toString().trim();
			if (phone1.length() == 0) {
				showToast("请填写手机号码");
				return;
			}
			if (!Util.isPhoneNumber(phone1)) {
				showToast("请填写有效的手机号码");
				return;
			}

			String identifyCode = identifyingCode_Edt.getText().toString().trim();
			if (identifyCode.length() == 0) {
				showToast("请填写短信验证码");
				return;
			}

			String password = password_Edt.getText().toString().trim();
			if (password.length() == 0) {
				showToast("请填写登录密码");
				return;
			}
			if (password.length() < 6) {
				showToast("密码长度至少6位");
				return;
			}
			String rePassword = re_password_Edt.getText().toString().trim();
			if (!password.equals(rePassword)) {
				showToast("重复密码不一致");
				return;
			}
			// The invite code goes through trimmed and may be empty.
			register(phone1, password, identifyCode,
					inviteCode_Edt.getText().toString().trim());

			break;
		case R.id.register_protocol:
			scrollview.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void register(String phone, String password, String identifyCode,
			String inviteCode) {
		// Body shape is {"data": {...}} with the password under id_code; a JSONException is only
		// printed, and the request is still sent with whatever was built.
		JSONObject obj = new JSONObject();
		try {
			JSONObject param = new JSONObject();
			param.put("type", "accounts");
			param.put("account", phone);
			param.put("t_code", identifyCode);
			param.put("id_code", password);
			param.put("invitation_code", inviteCode);
			obj.put("data", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LoanRequest<Account> rep = new LoanRequest<Account>(this,
				HttpUrl.REGISTER, obj,
				new LoanListener<Account>() {
					@Override
					public void onResponse(Account user) {
						// A null Account produces neither toast nor finish, so the form stays
						// open.
						if (user != null) {
							showToast("注册成功");
							finish();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						handleResponseErr(error, "注册失败");
					}
				}, Account.class);
		sendRequest(rep, true);
	}

	/**
	 * Sets queryingUser until the reply for the latest number arrives, which holds back SMS
	 * requests meanwhile. A reply for an earlier number is ignored.
	 */
	private void queryAccount(final String account) {
		queryingUser = true;
		queryPhone = account;
		hasRegister = false;
		Map<String, String> map = new HashMap<String, String>();
		// The lookup sends the number as the filter[telephone] parameter.
		map.put("filter[telephone]", account);
		LoanRequest<Account> rep = new LoanRequest<Account>(this,
				HttpUrl.QUERY_ACCOUNT.url, map,
				new LoanListener<Account>() {
					@Override
					public void onResponse(Account user) {
						// Example: typing number A and then B sets queryPhone to B, so A's late
						// reply is dropped and queryingUser stays true until B's reply arrives.
						if (account.equals(queryPhone)) {
							hasRegister = user != null;
							queryingUser = false;
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed lookup lifts the block and treats the number as unregistered,
						// so an SMS code can still be requested.
						if (account.equals(queryPhone)) {
							queryingUser = false;
							hasRegister = false;
						}
					}
				}, Account.class);
		sendRequest(rep, false);
	}

	@Override
	public void onBackPressed() {
		// Back closes the agreement panel first; a second back leaves the screen.
		if (scrollview.getVisibility() == View.VISIBLE) {
			scrollview.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A disabled code link is taken to mean a countdown is running, so its remaining
		// milliseconds are handed to setLeftTime.
		if (!get_IdentifyingCode_Tv.isEnabled() && smsSendListener != null) {
			smsSendListener.setLeftTime(smsSendListener.getMillisUntilFinished());
		}
	}
}
