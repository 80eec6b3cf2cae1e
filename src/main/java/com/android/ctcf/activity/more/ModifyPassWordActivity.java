/*
 * Lets a logged-in user change the login password: the account id arrives as the "id" intent
 * extra, and the submit button checks the three fields before sending the old and new password to
 * the update endpoint. A non-null reply ends the screen with RESULT_OK, which MoreFragment answers
 * by logging out and opening login.
 */
package com.android.ctcf.activity.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 * 
 */
public class ModifyPassWordActivity extends BaseActivity {
	private String id;
	private EditText password_Edt, rePassword_Edt, oldPassword_Edt;
	private Button submit_Btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		findViews();
	}

	/**
	 * 方法说明：查找组件
	 * 
	 */
	private void findViews() {
		setActionBarTitle("修改登录密码");
		// Read once when the views are set up; a missing or empty id stops every submit at the
		// first check in the click handler.
		id = this.getIntent().getStringExtra("id");
		password_Edt = (EditText) findViewById(R.id.modify_password_new_edt);
		rePassword_Edt = (EditText) findViewById(R.id.modify_password_new_again_edt);
		oldPassword_Edt = (EditText) findViewById(R.id.modify_password_old_edt);
		submit_Btn = (Button) findViewById(R.id.modify_password_btn);
		submit_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(id)) {
					showToast("用户信息异常");
				} else {
					String oldPwd = oldPassword_Edt.getText().toString().trim();
					String password = password_Edt.getText().toString().trim();
					String rePassword = rePassword_Edt.getText().toString()
							.trim();
					// The checks run in this order and stop at the first failure. Input is trimmed
					// first, so spaces alone count as empty, and an empty confirmation next to a
					// filled new password fails the match test.
					if (oldPwd.length() == 0) {
						showToast("请输入原密码");
					} else if (password.length() == 0) {
						showToast("请输入新密码");
					} else if (!password.equals(rePassword)) {
						showToast("2次密码输入不一致");
					} else {
						// The body sent is
						// {"data":{"type":"accounts","id_code":old,"new_id_code":new}}, while the
						// account id is appended to the URL.
						JSONObject obj = new JSONObject();
						JSONObject param = new JSONObject();
						try {
							param.put("type", "accounts");
							param.put("id_code", oldPwd);
							param.put("new_id_code", password);
							obj.put("data", param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendRequest(
								new LoanRequest<Account>(
										ModifyPassWordActivity.this,
										HttpUrl.UPDATE_PASSWORD.url + id,
										HttpUrl.UPDATE_PASSWORD.method,
										obj,
										new LoanRequest.LoanListener<Account>() {
											@Override
											public void onResponse(
													Account response) {
												// A null reply leaves the screen open with no
												// message.
												if (response != null) {
													showToast("修改成功");
													setResult(RESULT_OK);
													finish();
												}
											}

											@Override
											public void onErrorResponse(
													VolleyError error) {
												handleResponseErr(error, "修改失败");
											}
										}, Account.class), true);
					}
				}
			}
		});
	}
}
