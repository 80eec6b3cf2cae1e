/*
 * Binds a phone number to the user whose id arrives in the launching intent under "user_id". The
 * code link passes the entered number to a new SmsSendListener, which sends the SMS. The submit
 * button sends the number and the typed code as a PATCH request. A non-null UserInfo reply returns
 * its telephone to the caller under "phone" with RESULT_OK and closes the screen. Both buttons
 * reject an empty or invalid number before any request is made.
 */
package com.android.ctcf.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.UserInfo;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SmsSendListener;
import com.android.ctcf.util.Util;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号码
 * 
 */
public class TelephoneBindActivity extends BaseActivity implements View.OnClickListener {

	private EditText phone_Edt;// 手机号码输入框
	private EditText indentifyingCode_Edt;// 验证码输入框
	private TextView getIndentifyingCode_Tv;// 获取短信验证码
	private Button submit_Btn;// 提交
	private String user_id;
	private SmsSendListener sms;// “获取短信验证码”监听器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telephone_bind);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("验证手机"); 
		// This is null when the launching intent has no "user_id" extra; bind() then shows an
		// error toast instead of sending.
		user_id = getIntent().getStringExtra("user_id");
		phone_Edt = (EditText) findViewById(R.id.telephone_bind_phone);
		indentifyingCode_Edt = (EditText) findViewById(R.id.telephone_bind_identifying_code);
		getIndentifyingCode_Tv = (TextView) findViewById(R.id.telephone_bind_get_identifying_code);
		getIndentifyingCode_Tv.setOnClickListener(this);
		// Remaining-time state is read through static calls on SmsSendListener, so a countdown
		// started before this screen opened resumes on the code link.
		if (SmsSendListener.hasRemainTime()) {
			SmsSendListener.showCount(SmsSendListener.getRemainTime(), getIndentifyingCode_Tv);
		}
		submit_Btn = (Button) findViewById(R.id.telephone_bind_submit);
		submit_Btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.telephone_bind_get_identifying_code:
			String phone=phone_Edt.getText().toString().trim();
			if(phone.length()==0){
				showToast("请输入手机号码");
			}else{
				if(!Util.isPhoneNumber(phone)){
					showToast("请输入有效地手机号码");
					break;
				}
				// The listener is created only after validation passes, so a rejected number never
				// reaches it; "02" is passed through as is.
				sms = new SmsSendListener(this, "02");
				sms.setTelephone(phone);
				sms.onClick(v);
			}
			break;
		case R.id.telephone_bind_submit:
			String bindPhone=phone_Edt.getText().toString().trim();
			if(bindPhone.length()==0){
				showToast("请输入手机号码");
			}else{
				if(!Util.isPhoneNumber(bindPhone)){
					showToast("请输入有效地手机号码");
					break;
				}
				String code=indentifyingCode_Edt.getText().toString().trim();
				bind(bindPhone,code);
			}
			break;
		}
	}
	
	private void bind(String phone,String t_code) {
		if(user_id!=null){
			JSONObject obj=new JSONObject();
			JSONObject param=new JSONObject();
			try {
				param.put("type", "users");
				param.put("t_code", t_code);
				param.put("telephone", phone);
				// The body takes the form
				// {"data":{"type":"users","t_code":code,"telephone":phone}}.
				obj.put("data", param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The URL is the bind base URL followed by the id and "/telephone"; for id "42" it
			// ends in "42/telephone".
			sendRequest(new LoanRequest(
					TelephoneBindActivity.this,
					HttpUrl.BIND_USER_INFO_TELEPHONE.url + user_id+"/telephone",
					Method.PATCH, obj, new LoanRequest.LoanListener<UserInfo>() {

						@Override
						public void onResponse(UserInfo response) {
							// A null reply does nothing, so the screen stays open with no message.
							if(response!=null){
								showToast("验证成功");
								Intent intent=new Intent();
								intent.putExtra("phone", response.telephone);
								setResult(RESULT_OK, intent);
								finish();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							handleResponseErr(error, "验证失败");
						}
					}, UserInfo.class), true);
		}else{
			showToast("个人信息异常");
		}
	}
}
