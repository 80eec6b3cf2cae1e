/*
 * Sets a new password for the phone number and SMS code that arrive as the "phone" and "code"
 * extras of the launching Intent. After the length and match checks, submit places the JSON body
 * as a string in one form field, post_req_json, and posts it through LoanNewRequest on the HTTP
 * stack returned by getHttpStack. A successful reply reopens LoginActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.android.ctcf.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanHttpClientStack;
import com.android.ctcf.http.LoanNewRequest;
import com.android.ctcf.http.LoanRequest.LoanListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements OnClickListener {

	private EditText password_Edt, rePassword_Edt;
	private Button submit_Btn;
	private String code, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("设置新密码");
		// Missing extras leave these null, and org.json put with a null value removes the key, so
		// "t_code" or "telephone" would then be absent from the body.
		code = getIntent().getStringExtra("code");
		phone = getIntent().getStringExtra("phone");

		password_Edt = (EditText) findViewById(R.id.reset_password_edt);
		rePassword_Edt = (EditText) findViewById(R.id.reset_password_again_edt);
		submit_Btn = (Button) findViewById(R.id.reset_password_btn);
		submit_Btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_password_btn:
			String pwd = password_Edt.getText().toString();
			String rePwd = rePassword_Edt.getText().toString();
			// Input is not trimmed here, so spaces count: "12345 " has length 6 and passes. The
			// length check runs before the match check.
			if (pwd.length() < 6) {
				showToast("请输入6位以上密码");
				return;
			} else if (!pwd.equals(rePwd)) {
				showToast("2次输入密码不一致");
				return;
			}
			submit(pwd);

			break;
		default:
			break;
		}
	}

	public void submit(String pwd) {
		JSONObject obj = new JSONObject();
		JSONObject param = new JSONObject();
		try {
			param.put("type", "accounts");
			param.put("t_code", code);
			param.put("new_id_code", pwd);
			param.put("telephone", phone);
			obj.put("data", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// The JSON travels as the text value of a single form field rather than as a raw JSON
		// body.
		NameValuePair nvp = new BasicNameValuePair("post_req_json", obj.toString());
		formParams.add(nvp);

		LoanNewRequest<Account> request = new LoanNewRequest<Account>(this,
				HttpUrl.REST_PASSWORD, formParams,
				new LoanListener<Account>() {
					@Override
					public void onResponse(Account user) {
						// The returned Account is not inspected; any successful reply counts.
						// CLEAR_TOP finishes every activity above an existing LoginActivity in the
						// task, this one included.
						showToast("密码设置成功");
						Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						handleResponseErr(error, "密码设置失败");
					}
				}, Account.class);
		sendRequest(request, true);
	}

	@Override
	protected HttpStack getHttpStack() {
		return LoanHttpClientStack.newInstance(this);
	}
}
