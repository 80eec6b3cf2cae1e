/*
 * Collects a picture captcha, the ID card number and the identity code sent to the user, submits
 * them, and on success downloads the credit report and passes it to PersonalCreditReportActivity
 * through a private file. getYZM loads a Base64 captcha image together with a keyID, and
 * submitIdentityCode sends that keyID back with the typed captcha, so the image and the key come
 * from the same response. A failed submit clicks the change link in code to fetch a fresh captcha.
 * Another link restarts the question flow in AnswerQuestionActivity with the saved login name.
 */
package com.android.ctcf.activity.more.credit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;
import com.android.ctcf.activity.more.credit.base64.BASE64Decoder;
import com.android.ctcf.activity.more.credit.bean.Report;
import com.android.ctcf.activity.more.credit.bean.Status;
import com.android.ctcf.activity.more.credit.bean.VerificationCode;
import com.android.ctcf.activity.more.credit.http.CreditRequest;
import com.android.ctcf.dialog.CustomDialog;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.util.Util;
import com.android.ctcf.widget.CleanableEditText;
import com.android.volley.VolleyError;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入身份验证码
 */
public class IdentityVerificationActivity extends BaseHttpActivity implements
		View.OnClickListener {
	private CleanableEditText yanZhengMa_Edt;
	private CleanableEditText idCard_Edt;
	private CleanableEditText phoneYZM_Edt;
	private ImageView yanZhengMa_IV;
	private ProgressBar progressbar;
	private TextView change_Tv;
	private TextView getYZMFailed;
	private Button getReportBtn;
	/**
	 * Replaced on every captcha response, so it always matches the image currently shown.
	 */
	private String keyID;// 由getYZM方法分配
	private DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Set by AnswerQuestionActivity after a successful answer submit; when true, a notice about
	 * the identity code arriving by SMS is shown on open.
	 */
	private boolean after_answer;// 是否在完成答题后进入该界面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_identity_verification);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("身份验证");
		after_answer = getIntent().getBooleanExtra("after_answer", false);
		yanZhengMa_Edt = (CleanableEditText) findViewById(R.id.credit_register_yanzhengma_edt);
		idCard_Edt = (CleanableEditText) findViewById(R.id.credit_identity_verification_id);
		// Prefills the ID number saved by an earlier submit attempt.
		String id = SharePreferenceHelper.getInstance(this).getString(
				"credit_id_card", null);
		idCard_Edt.setText(id);
		phoneYZM_Edt = (CleanableEditText) findViewById(R.id.credit_identity_verification_phone_yzm);
		yanZhengMa_IV = (ImageView) findViewById(R.id.credit_register_yanzhengma_iv);
		progressbar = (ProgressBar) findViewById(R.id.credit_register_yanzhengma_progress);
		change_Tv = (TextView) findViewById(R.id.credit_register_yanzhengma_change);
		getYZMFailed = (TextView) findViewById(R.id.credit_identity_verification_get_report_failed);
		change_Tv.setOnClickListener(this);
		getYZMFailed.setOnClickListener(this);
		getReportBtn = (Button) findViewById(R.id.credit_identity_verification_get_report);
		getReportBtn.setOnClickListener(this);
		// A captcha is requested as soon as the screen opens.
		getYZM();
		if (after_answer) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("我们将在24小时内通过短信给您发送身份验证码，凭该验证码可获取征信报告，请保证手机畅通，验证码有效期为7天，请及时获取查询结果。");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credit_register_yanzhengma_change:
			// Clears the old image and typed text so an old captcha is not sent with the new
			// keyID.
			yanZhengMa_IV.setImageBitmap(null);
			getYZM();
			yanZhengMa_Edt.setText(null);
			break;
		case R.id.credit_identity_verification_get_report:
			String yzm = yanZhengMa_Edt.getText().toString().trim();
			String id = idCard_Edt.getText().toString().trim();
			String phoneYZM = phoneYZM_Edt.getText().toString().trim();
			// Checks run in order and the first failure shows a toast and stops; the ID is saved
			// only after all three pass.
			if (TextUtils.isEmpty(yzm)) {
				showToast("请输入验证码");
				return;
			}
			if (!Util.isIdentityCardValid(id)) {
				showToast("请输入有效的身份证号");
				return;
			}
			if (TextUtils.isEmpty(phoneYZM)) {
				showToast("请输入动态码");
				return;
			}
			// Saved before the request completes, so the ID is kept for next time even if the
			// submit fails.
			SharePreferenceHelper.getInstance(this).put(
					"credit_id_card", id);
			submitIdentityCode(id, yzm, phoneYZM);
			break;
		case R.id.credit_identity_verification_get_report_failed:
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("请重新进行问题验证");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Restarts the question flow with the saved login name and closes this
							// screen.
							Intent intent = new Intent(
									IdentityVerificationActivity.this,
									AnswerQuestionActivity.class);
							intent.putExtra("loginName", SharePreferenceHelper
									.getInstance(
											IdentityVerificationActivity.this)
									.getString("credit_login_name",""));
							startActivity(intent);
							finish();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交身份验证码
	 * 
	 * @param id 身份证号
	 * @param yzm 图片验证码
	 * @param phoneYZM 身份验证码
	 */
	private void submitIdentityCode(String id, String yzm, String phoneYZM) {
		JSONObject obj = new JSONObject();
		final String loginName = SharePreferenceHelper.getInstance(this)
				.getString("credit_login_name","");
		try {
			obj.put("loginName", loginName);
			obj.put("identityCard", id);
			obj.put("identityCode", phoneYZM);
			// Sent as a JSON boolean, not a string.
			obj.put("isAutoIdentification", false);
			obj.put("verificationCode", yzm);
			obj.put("keyID", keyID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CreditRequest<Status> request = new CreditRequest<Status>(this,
				HttpUrl.CREDIT_COMMIT_IDENTITY_CODE, obj,
				new LoanRequest.LoanListener<Status>() {

					@Override
					public void onResponse(Status response) {
						if (response != null && response.isOK()) {
							// Uses the login name captured when the submit started.
							getReport(loginName);
						} else {
							// Runs the change case in onClick: clears the image, requests a new
							// captcha and empties the captcha field.
							change_Tv.performClick();
							if (response != null && response.errorMsg != null)
								showToast(response.errorMsg);
							else
								showToast("提交失败");
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("提交失败");
						change_Tv.performClick();
					}
				}, Status.class);
		sendRequest(request, true, "正在提交身份验证码");
	}

	/**
	 * 获取报告
	 * 
	 * @param loginName 登录用户名
	 */
	private void getReport(String loginName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("loginName", loginName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CreditRequest<Report> request = new CreditRequest<Report>(this,
				HttpUrl.CREDIT_QUERY_REPORT, obj,
				new LoanRequest.LoanListener<Report>() {

					@Override
					public void onResponse(Report response) {
						if (response != null) {
							Intent intent = new Intent(
									IdentityVerificationActivity.this,
									PersonalCreditReportActivity.class);
							// 使用对象序列化方式将报告存储到文件
							try {
								// The report is serialized to the private file named report, which
								// PersonalCreditReportActivity is opened after; if writing fails
								// the exception is only printed and the report screen still opens.
								FileOutputStream out = openFileOutput("report",
										MODE_PRIVATE);
								ObjectOutputStream objectOutputStream = new ObjectOutputStream(
										out);
								objectOutputStream.writeObject(response);
								objectOutputStream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							startActivity(intent);
							finish();
						} else
							showToast("查询报告失败");
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("查询报告失败");
					}
				}, Report.class);
		sendRequest(request, true, "正在查询信用报告");
	}

	/**
	 * 获取验证码
	 */
	private void getYZM() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("typeOfOperator", "codeOfDown");
			obj.put("loginName",
					SharePreferenceHelper.getInstance(this).getString(
							"credit_login_name",""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The progress bar stays visible until the success or error callback hides it.
		progressbar.setVisibility(View.VISIBLE);
		CreditRequest<VerificationCode> request = new CreditRequest<VerificationCode>(
				this, HttpUrl.CREDIT_VERIFICATION_CODE, obj,
				new LoanRequest.LoanListener<VerificationCode>() {

					@Override
					public void onResponse(VerificationCode response) {
						if (response != null && response.isOK()) {
							BASE64Decoder decoder;
							try {
								IdentityVerificationActivity.this.keyID = response.keyID;
								decoder = new BASE64Decoder();
								// The Base64 text is decoded to bytes and then to a bitmap before
								// display.
								byte[] iamge = decoder
										.decodeBuffer(response.imageContent);
								Bitmap bitmap = BitmapFactory
										.decodeByteArray(iamge, 0,
												iamge.length);
								Matrix matrix = new Matrix();
								// Doubles both sides: a 60x20 captcha is shown as 120x40.
								matrix.postScale(2f, 2f);
								yanZhengMa_IV.setImageBitmap(Bitmap
										.createBitmap(bitmap, 0, 0,
												bitmap.getWidth(),
												bitmap.getHeight(), matrix,
												true));
							} catch (IOException e) {
								e.printStackTrace();
								showToast("验证码获取失败，请稍后再试");
							}

						} else
							showToast("验证码获取失败，请稍后再试");
						// Hidden after both the success and the failure branches.
						progressbar.setVisibility(View.GONE);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						progressbar.setVisibility(View.GONE);
						showToast("验证码获取失败，请稍后再试");
					}
				}, VerificationCode.class);
		sendRequest(request, false);
	}
}
