/*
 * Runs the first step of password recovery: a typed phone number is looked up on the server, an
 * SMS verification code is requested for the matched account, and that code is handed to
 * ResetPasswordActivity with the account's id and phone. The text watcher and the code button both
 * start lookups through queryAccount, whose callback fills user and clears queryingUser. Both
 * click paths read those two fields to decide what to do. The SMS countdown on the code button is
 * stored through SmsSendListener in onDestroy and resumed in findViews.
 */
package com.android.ctcf.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SmsSendListener;
import com.android.ctcf.util.Util;
import com.android.volley.VolleyError;

import java.util.HashMap;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText phone_Edt;
    private EditText indentifyingCode_Edt;
    private TextView getIndentifyingCode_Tv;
    private Button next_Btn;

    /**
     * True while a lookup is in flight, so the code button can tell a pending lookup apart from a
     * number with no account.
     */
    private boolean queryingUser;
    /**
     * Account returned for the typed phone, or null before any reply, during a lookup, or when no
     * account was found.
     */
    private Account user;
    private SmsSendListener sms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password);
        findViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void findViews() {
        setActionBarTitle("找回密码");
        phone_Edt = (EditText) findViewById(R.id.find_password_phone);
        phone_Edt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that leaves a valid 11-character number starts a fresh lookup, so
                // deleting and retyping the last digit queries the same number again.
                if (s.toString().length() == 11 && Util.isPhoneNumber(s.toString())) {
                    queryAccount(s.toString());
                }
            }
        });

        indentifyingCode_Edt = (EditText) findViewById(R.id.find_password_identifying_code);
        getIndentifyingCode_Tv = (TextView) findViewById(R.id.find_password_get_identifying_code);
        getIndentifyingCode_Tv.setOnClickListener(this);
        // A countdown still running from an earlier send resumes on the button with the time
        // SmsSendListener still holds.
        if (SmsSendListener.hasRemainTime()) {
            SmsSendListener.showCount(SmsSendListener.getRemainTime(), getIndentifyingCode_Tv);
        }

        next_Btn = (Button) findViewById(R.id.find_password_next_btn);
        next_Btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_password_get_identifying_code:
            	 if(user != null){
            		 // The untrimmed text must equal the found account. If the field was edited
            		 // after the lookup, a valid number is looked up again and the user must tap
            		 // once more, and an invalid one only gets a toast.
            		 if(phone_Edt.getText().toString().equals(user.account)){
     	                // A new listener is made for each send and kept in sms, so onDestroy can
     	                // read its remaining time.
     	                sms = new SmsSendListener(FindPasswordActivity.this, "02");
     	                sms.setTelephone(user.account);
     	                sms.onClick(v);
            		 }else{
            			 String typedPhone = phone_Edt.getText().toString();
     	                    if (Util.isPhoneNumber(typedPhone)) {
     	                        queryAccount(typedPhone);
     	                        showToast("正在查询账户，请稍后");
     	                    } else {
     	                        showToast("请输入有效的手机号码");
     	                    }
            		 }
                } else if(queryingUser){
                	showToast("正在查询账户，请稍后");
                }else{
                    showToast("未查询到手机关联账户");
                }
                break;
            case R.id.find_password_next_btn:
                // The checks run in the order phone, account, code, so only the first one that
                // fails is reported.
                String phone = phone_Edt.getText().toString().trim();
                String identifyingCode = indentifyingCode_Edt.getText().toString().trim();

                if (!Util.isPhoneNumber(phone)) {
                    showToast("请输入有效的手机号码");
                    return;
                }

                // user is cleared when a lookup starts and set only by the reply for the number
                // still typed, so the extras below carry the typed phone's account.
                if (user == null) {
                    showToast("未查询到手机关联账户");
                    return;
                }

                if (identifyingCode.length() == 0) {
                    showToast("请输入验证码");
                    return;
                }

                Intent it = new Intent(this, ResetPasswordActivity.class);
                it.putExtra("code", identifyingCode);
                it.putExtra("id", user.id);
                it.putExtra("phone", user.account);
                startActivity(it);
                break;
        }
    }

    /** 查询用户是否存在 */
    private void queryAccount(final String account) {
    		// The flag is set before sending and cleared on every outcome. user is cleared here
    		// and set only by a non-null response while its number is still the typed one.
    		queryingUser = true;
    		user = null;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("filter[telephone]", account);
            // The reply is parsed as an Account, and a null reply leaves user null, so later taps
            // report that no linked account was found.
            LoanRequest request = new LoanRequest(FindPasswordActivity.this, HttpUrl.QUERY_ACCOUNT.url, map,
                    new LoanRequest.LoanListener<Account>() {
                        @Override
                        public void onResponse(Account foundAccount) {
                            if (foundAccount != null && account.equals(phone_Edt.getText().toString())) {
                            	queryingUser = false;
                            	user = foundAccount;
                            } else {
                            	queryingUser = false;
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        	queryingUser = false;
                        }
                    }, Account.class);
            sendRequest(request, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A disabled code button marks a countdown in progress, and its remaining milliseconds are
        // stored through setLeftTime for the next instance's hasRemainTime check. sms is null if
        // no code was sent from this instance, and the check skips that case.
        if (!getIndentifyingCode_Tv.isEnabled() && sms != null) {
            sms.setLeftTime(sms.getMillisUntilFinished());
        }
    }

}
