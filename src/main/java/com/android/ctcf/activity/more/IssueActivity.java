/*
 * Collects a feedback message from a logged-in user and posts it. The trimmed text must be 10 to
 * 100 characters long. It is wrapped with the account's user_id under "data", serialized into the
 * post_req_json form field, and sent through LoanNewRequest with the stack from getHttpStack.
 */
package com.android.ctcf.activity.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanHttpClientStack;
import com.android.ctcf.http.LoanNewRequest;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈 
 *
 */
public class IssueActivity extends BaseActivity{

	private EditText content;
	private Button sub;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MyApplication.isLogin(IssueActivity.this)) {
			showToast("请先登录");
			finish();
		}
		setContentView(R.layout.issue);
		initView();
		initListener();
	}
	
	private void initView(){
		setActionBarTitle("用户反馈");
		content = (EditText)findViewById(R.id.issue_content);
		sub = (Button)findViewById(R.id.issue_btn);
	}
	
	private void initListener(){
		sub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(content.getText().toString().trim())){
					showToast("请输入反馈内容");
				}else if (!(content.getText().toString().trim().length() >= 10
						&& content.getText().toString().trim().length() <=100)) {
					showToast("请输入10-100个字！");
				}else{
					// 请求json属性
					JSONObject obj = new JSONObject();
					JSONObject param = new JSONObject();
					try {
						param.put("content", content.getText().toString().trim());
						// The account is dereferenced directly, relying on the login check made in
						// onCreate.
						param.put("userId", MyApplication.getAccount(IssueActivity.this).user_id);
						obj.put("data", param);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					List<NameValuePair> formParams = new ArrayList<NameValuePair>();
					formParams.add(new BasicNameValuePair("post_req_json", obj.toString()));
					
					LoanNewRequest request = new LoanNewRequest(IssueActivity.this, HttpUrl.ISSUE,formParams, new LoanRequest.LoanListener<Object>() {
						
						@Override
						public void onResponse(Object response) {
						}
						
						@Override
						public void onErrorResponse(VolleyError error) {
							handleResponseErr(error, "反馈提交失败");
						}
					},Object.class);
					// The screen finishes right after sending, without waiting for the reply: a
					// success does nothing, and a failure goes to handleResponseErr.
					sendRequest(request, false);
					finish();
				}
			}
		});
	}
	
	@Override
	protected HttpStack getHttpStack() {
		return LoanHttpClientStack.newInstance(this);
	}
}
