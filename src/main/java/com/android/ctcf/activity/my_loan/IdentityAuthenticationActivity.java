/*
 * Collects the account holder's name and ID-card number and posts them as a contract-binding
 * request, returning the LoanNumbers response to the launching screen with RESULT_OK and closing.
 * The "phone" and "userId" extras from the launching Intent drive the form: with a phone, it is
 * shown as read-only text and sent as is. Without one, a phone field and an SMS-code row appear,
 * and the code button hands the typed number to an SmsSendListener. onDestroy passes the remaining
 * countdown time back to that listener.
 */
package com.android.ctcf.activity.my_loan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.LoanNumbers;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SmsSendListener;
import com.android.ctcf.util.Util;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityAuthenticationActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText name_Edt, creditNo_Edt, identifyingCode_Edt;
	/**
	 * Only looked up when no phone extra was given, so it stays null in the read-only-phone form;
	 * every use sits on a path that exists only in the phone-less form.
	 */
	private EditText phone_Edt;
	private String userId;
	private String phone;
	private TextView phone_Tv;
	private Button submit_Btn;
	private TextView get_IdentifyingCode_Tv;
	/**
	 * Stays null until the first valid code request, and a fresh instance is made on each tap.
	 */
	private SmsSendListener smsSendListener;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identity_authentication);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("身份认证");
		phone = getIntent().getStringExtra("phone");
		userId = getIntent().getStringExtra("userId");
		name_Edt = (EditText) findViewById(R.id.identity_authentication_name);// 开户人姓名
		creditNo_Edt = (EditText) findViewById(R.id.identity_authentication_credit_no);
		identifyingCode_Edt = (EditText) findViewById(R.id.identity_authentication_identifying_code);
		phone_Tv = (TextView) findViewById(R.id.identity_authentication_phone_tv);
		submit_Btn = (Button) findViewById(R.id.identity_authentication_submit);
		submit_Btn.setOnClickListener(this);

		// The phone-less form shows the phone input and code row and hides the read-only phone
		// text.
		if (TextUtils.isEmpty(phone)) {
			findViewById(R.id.identifying_code_ll).setVisibility(View.VISIBLE);// 验证码
			phone_Edt=(EditText) findViewById(R.id.identity_authentication_phone_edt);
			phone_Edt.setVisibility(View.VISIBLE);
			((LinearLayout)phone_Edt.getParent()).setBackgroundResource(R.drawable.bg_one_line_bottom_short);
			phone_Tv.setVisibility(View.GONE);
			get_IdentifyingCode_Tv=(TextView) findViewById(R.id.identity_authentication_get_identifying_code);
			get_IdentifyingCode_Tv.setOnClickListener(this);
			// The remaining-time check is static, so a countdown started from an earlier instance
			// of this screen is shown again on the code button.
			if(SmsSendListener.hasRemainTime()){
				SmsSendListener.showCount(SmsSendListener.getRemainTime(), get_IdentifyingCode_Tv);
			}
		} else {
			phone_Tv.setText(phone);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.identity_authentication_get_identifying_code:
			String phoneNumber = phone_Edt.getText().toString().trim();
			if (phoneNumber.length() == 0) {
				showToast("请填写手机号码");
			} else if (!Util.isPhoneNumber(phoneNumber)) {
				showToast("请填写有效的手机号码");
			} else {
				// The number is set before the listener handles the click.
				smsSendListener=new SmsSendListener(IdentityAuthenticationActivity.this, "03");
				smsSendListener.setTelephone(phoneNumber);
				smsSendListener.onClick(v);
			}
			break;
		case R.id.identity_authentication_submit:
			
				// Checks run in this order: name, ID number, and then phone and code in the
				// phone-less form; the first failure shows a toast and stops without sending.
				String name = name_Edt.getText().toString().trim();
				if (name.length() == 0) {
					showToast("请输入开户人姓名");
					return;
				}

				String credit_no = creditNo_Edt.getText().toString().trim();
				if (credit_no.length() == 0) {
					showToast("请输入证件号码");
				} else if (!Util.isIdentityCardValid(credit_no)) {
					showToast("证件号码无效");
				} else {
					// The request body nests all fields under "data", e.g.
					// {"data":{"type":"users-contract-binding","user_id":…,"name":…,…}}.
					JSONObject obj = new JSONObject();
					try {
						JSONObject param = new JSONObject();
						param.put("type", "users-contract-binding");
						param.put("user_id", userId);
						param.put("id_card_no", credit_no);
						param.put("id_card_type", "1");//需要填写证件类型
						param.put("name", name);
						// Only the phone-less form sends t_code, since only it has a code field.
						if (TextUtils.isEmpty(phone)) {
							String mobile = phone_Edt.getText().toString().trim();
							if (!Util.isPhoneNumber(mobile)) {
								showToast("请输入正确的手机号码");
								return;
							}
							String t_code = identifyingCode_Edt.getText()
									.toString().trim();
							if (t_code.length() == 0) {
								showToast("请输入验证码");
								return;
							}
							param.put("telephone", mobile);
							param.put("t_code", identifyingCode_Edt.getText()
									.toString().trim());
						} else {
							param.put("telephone", phone);
						}
						obj.put("data", param);
						LoanRequest request = new LoanRequest(
								IdentityAuthenticationActivity.this,
								HttpUrl.USER_BIND,
								obj,
								new LoanRequest.LoanListener<LoanNumbers>() {

									@Override
									public void onResponse(LoanNumbers response) {
										// A null parsed response counts as failure even though no
										// error callback fired.
										if (response != null) {
											
											showToast("绑定成功");
											Intent data = new Intent();
											// The LoanNumbers object travels back in the result
											// Intent under the key "data".
											data.putExtra("data", response);
											setResult(RESULT_OK, data);
											finish();
										} else {
											showToast("绑定失败");
										}
									}

									@Override
									public void onErrorResponse(VolleyError error) {
										handleResponseErr(error, "绑定失败");
									}
								}, LoanNumbers.class);
						sendRequest(request, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A disabled code view is taken to mean a countdown is still running; its remaining
		// milliseconds go to setLeftTime before the screen is gone.
		if (get_IdentifyingCode_Tv != null && !get_IdentifyingCode_Tv.isEnabled() && smsSendListener != null) {
			smsSendListener.setLeftTime(smsSendListener.getMillisUntilFinished());
		}
	}
}
