/*
 * Registration form hosted by RegisterActivity; it collects a login name, a password typed twice,
 * a phone number, an image captcha and an SMS dynamic code. Creating the view fetches a captcha
 * image and stores its keyID. Requesting a dynamic code validates the name and phone, locks both
 * fields, and sends them with the captcha, the keyID and the host's name and no fields. It also
 * starts a 90-second countdown on the code link. register() posts the password and dynamic code
 * together with the loginName and mobile captured at that earlier step, and calls
 * activity.nextStep() when the server reports success. When the dynamic-code request fails, the
 * countdown stops, the fields unlock and a fresh captcha is loaded.
 */
package com.android.ctcf.activity.more.credit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpFragment;
import com.android.ctcf.activity.more.credit.base64.BASE64Decoder;
import com.android.ctcf.activity.more.credit.bean.Status;
import com.android.ctcf.activity.more.credit.bean.VerificationCode;
import com.android.ctcf.activity.more.credit.http.CreditRequest;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.Util;
import com.android.ctcf.widget.CleanableEditText;
import com.android.volley.VolleyError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserInfoFragment extends BaseHttpFragment implements
        View.OnClickListener {

    /**
     * This holds the host cast from super.activity in onAttach; any host other than
     * RegisterActivity causes a ClassCastException.
     */
    private RegisterActivity activity;
    private CleanableEditText nameEdt;
    private CleanableEditText pwdEdt;
    private CleanableEditText rePwdEdt;
    private Button submit;
    private CleanableEditText phoneEdt;
    private CleanableEditText dongtaimaEdt;
    // 验证码
    private CleanableEditText yanZhengMa_Edt;
    private TextView change_Tv;
    private ProgressBar progressbar;
    private ImageView yanZhengMa_IV;

    /**
     * onAttach fills this with the default display's metrics.
     */
    private DisplayMetrics dm = new DisplayMetrics();

    private TextView identifying_code;
    /**
     * This holds the key from the latest captcha reply, sent back with the typed captcha in the
     * dynamic-code request.
     */
    private String keyID;
    private CountDownTimer countDownTimer;
    /**
     * loginName and mobile are captured only when a dynamic code is requested. register() sends
     * these values rather than rereading the fields.
     */
    private String loginName;
    private String mobile;
    /**
     * This is set only in getDynamicCode. register() refuses to submit while it is empty, so a
     * dynamic code must be requested first.
     */
    private String yanzhengma;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // super.activity is cast rather than the parameter.
        this.activity = (RegisterActivity) super.activity;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_add_user_info,
                container, false);

        submit = (Button) view.findViewById(R.id.register_btn);
        submit.setOnClickListener(this);

        nameEdt = (CleanableEditText) view.findViewById(R.id.register_name);
        pwdEdt = (CleanableEditText) view.findViewById(R.id.register_password);
        rePwdEdt = (CleanableEditText) view
                .findViewById(R.id.register_re_password);
        phoneEdt = (CleanableEditText) view.findViewById(R.id.register_phone);
        dongtaimaEdt = (CleanableEditText) view.findViewById(R.id.register_code);
        identifying_code = (TextView) view
                .findViewById(R.id.register_get_identifying_code);
        identifying_code.setOnClickListener(this); // 获取动态码

        yanZhengMa_Edt = (CleanableEditText) view
                .findViewById(R.id.credit_register_yanzhengma_edt); // 验证码
        yanZhengMa_IV = (ImageView) view
                .findViewById(R.id.credit_register_yanzhengma_iv); // 验证码图像
        progressbar = (ProgressBar) view
                .findViewById(R.id.credit_register_yanzhengma_progress);
        change_Tv = (TextView) view
                .findViewById(R.id.credit_register_yanzhengma_change);
        change_Tv.setOnClickListener(this);
        // The captcha is requested as soon as the view exists, and the progress bar shows until
        // the reply or error arrives.
        getYZM();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.credit_register_yanzhengma_change:
                // The old image is cleared while the new one loads. The typed text is cleared
                // because it belonged to the previous image.
                yanZhengMa_IV.setImageBitmap(null);
                getYZM();
                yanZhengMa_Edt.setText(null);
                break;
            case R.id.register_get_identifying_code:
                loginName = nameEdt.getText().toString().trim();
                mobile = phoneEdt.getText().toString().trim();
                if (TextUtils.isEmpty(loginName)) {
                    showToast("请输入登录名");
                } else if (loginName.length() < 6) {
                    showToast("登录名至少为6位");
                } else if (!Util.isPhoneNumber(mobile)) {
                    showToast("请输入有效的手机号");
                } else {
                    // Both fields are locked so they match the values just captured.
                    // getDynamicCode unlocks them again if it sends nothing, and the failure paths
                    // and the countdown's end unlock them later.
                    nameEdt.setEnabled(false);
                    phoneEdt.setEnabled(false);
                    getDynamicCode();
                }
                break;
            case R.id.register_btn:
                register();
                break;
        }
    }

    private void getYZM() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("typeOfOperator", "codeOfRegist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressbar.setVisibility(View.VISIBLE);
        sendRequest(
                new CreditRequest(activity, HttpUrl.CREDIT_VERIFICATION_CODE,
                        obj, new LoanRequest.LoanListener<VerificationCode>() {
                            @Override
                            public void onResponse(VerificationCode response) {
                                if (response.isOK()) {
                                    try {
                                        // keyID is updated before decoding, so it changes even
                                        // when the image fails to decode.
                                        keyID = response.keyID;
                                        // The Base64 imageContent is decoded to bytes and then to
                                        // a bitmap. That bitmap is drawn at twice its size with
                                        // filtering, so 60x20 becomes 120x40.
                                        byte[] iamge = new BASE64Decoder()
                                                .decodeBuffer(response.imageContent);
                                        Bitmap bitmap = BitmapFactory
                                                .decodeByteArray(iamge, 0,
                                                        iamge.length);
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(2.0f, 2.0f);
                                        yanZhengMa_IV
                                                .setImageBitmap(Bitmap
                                                        .createBitmap(
                                                                bitmap,
                                                                0,
                                                                0,
                                                                bitmap.getWidth(),
                                                                bitmap.getHeight(),
                                                                matrix, true));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        showToast("验证码获取失败，请稍后再试");
                                    }
                                } else {
                                    showToast("验证码获取失败，请稍后再试");
                                }
                                // The progress bar is hidden after both success and failure of the
                                // reply handling.
                                progressbar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressbar.setVisibility(View.GONE);
                                showToast("验证码获取失败，请稍后再试");
                            };
                        }, VerificationCode.class), false);
    }

    private void getDynamicCode() {
        yanzhengma = yanZhengMa_Edt.getText().toString().trim();
        // With no captcha typed, the fields that onClick just locked are unlocked, and no request
        // or countdown starts.
        if (TextUtils.isEmpty(yanzhengma)) {
            showToast("请输入验证码");
            nameEdt.setEnabled(true);
            phoneEdt.setEnabled(true);
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("userName", activity.name);
            obj.put("identityCard", activity.no);
            obj.put("loginName", loginName);
            obj.put("mobile", mobile);
            obj.put("isAutoIdentification", false);
            obj.put("verificationCode", yanzhengma);
            obj.put("keyID", keyID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(new CreditRequest(activity, HttpUrl.CREDIT_DYNAMIC_CODE,
                obj, new LoanRequest.LoanListener<Status>() {
                    @Override
                    public void onResponse(Status response) {
                        // An OK reply needs no action because the countdown is already running.
                        // Only a failure resets the screen.
                        if (!response.isOK()) {
                            if (response.errorMsg != null) {
                                showToast(response.errorMsg);
                            }
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            identifying_code.setEnabled(true);
                            identifying_code.setText("获取验证码");
                            yanZhengMa_Edt.setText(null);
                            // performClick goes through onClick's change case, which clears the
                            // image and loads a new captcha with a new keyID, so the rejected
                            // captcha is not resent.
                            change_Tv.performClick();
                            nameEdt.setEnabled(true);
                            phoneEdt.setEnabled(true);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast("发送失败");
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        identifying_code.setEnabled(true);
                        identifying_code.setText("获取验证码");
                        yanZhengMa_Edt.setText(null);
                        change_Tv.performClick();
                        nameEdt.setEnabled(true);
                        phoneEdt.setEnabled(true);
                    }
                }, Status.class), false);

        // The link is disabled and the countdown starts right after the request is queued, without
        // waiting for the reply. Any earlier timer is cancelled first so only one timer writes the
        // text.
        identifying_code.setEnabled(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The timer runs 90000 ms with 1000 ms ticks, and the label uses whole seconds from
        // integer division; 45300 ms remaining shows "45s后重试".
        countDownTimer = new CountDownTimer(90000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                identifying_code.setText(millisUntilFinished / 1000 + "s后重试");
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the link can request a new code and the name and phone
                // fields can be edited again.
                identifying_code.setEnabled(true);
                identifying_code.setText("获取验证码");
                nameEdt.setEnabled(true);
                phoneEdt.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the ticks from updating this fragment's views after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * The checks run in order, and only the first failing one shows its toast. A request is sent
     * only when all of them pass.
     */
    private void register() {
        String pwd = pwdEdt.getText().toString().trim();
        String rePwd = rePwdEdt.getText().toString().trim();
        String code = dongtaimaEdt.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入密码");
        } else if (pwd.length() < 6) {
            showToast("密码长度至少为6位");
        } else if (!pwd.equals(rePwd)) {
            showToast("2次输入密码不一致");
        } else if (TextUtils.isEmpty(code)) {
            showToast("请输入动态码");
        } else if (TextUtils.isEmpty(mobile)) {
            mobile = phoneEdt.getText().toString().trim();
            showToast("请输入手机号码");
        } else if (TextUtils.isEmpty(yanzhengma)) {
            showToast("请输入验证码");
        } else {
            // Unlike the dynamic-code request, this body carries no captcha or keyID. It sends the
            // password and dynamicCodeOfMobile with the loginName and mobile captured earlier.
            JSONObject obj = new JSONObject();
            try {
                obj.put("userName", activity.name);
                obj.put("identityCard", activity.no);
                obj.put("loginName", loginName);
                obj.put("password", pwd);
                obj.put("mobile", mobile);
                obj.put("dynamicCodeOfMobile", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendRequest(new CreditRequest(activity, HttpUrl.CREDIT_REGISTER,
                    obj, new LoanRequest.LoanListener<Status>() {

                        @Override
                        public void onResponse(Status response) {
                            // On success the host moves to its next step. Otherwise the server's
                            // errorMsg is shown when present, or a generic failure message when it
                            // is not.
                            if (response.isOK()) {
                                activity.nextStep();
                            } else if (response.errorMsg != null) {
                                showToast(response.errorMsg);
                            } else {
                                showToast("注册失败，请稍后再试");
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showToast("提交失败，请稍后再试");
                        }

                    }, Status.class), true);
        }
    }
}
