/*
 * Runs the credit-report login screen. On start, getYZM fetches a captcha image and its keyID. The
 * login button checks the fields, then posts the user name, password, typed code and that keyID. A
 * successful reply routes the user by two things: a per-user "answered questions" flag in
 * preferences and the age of the report cached in the internal file "report". The captcha must
 * arrive before a login can carry a keyID, and every failed login fetches a new one.
 */
package com.android.ctcf.activity.more.credit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.widget.CleanableEditText;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseHttpActivity implements View.OnClickListener{
	private CleanableEditText userName_Edt,pwd_Edt,yanZhengMa_Edt;    //用户名密码输入框
	private Button login_Btn;    //登录
	private TextView register_TV;   //注册链接
	private ImageView yanZhengMa_IV;   //验证码图片
	private ProgressBar progressbar;
	private TextView change_Tv;
	private DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Set by each successful captcha response and sent with the next login so the server can match
	 * the typed code to the shown image; it stays null until the first captcha reply arrives.
	 */
	private String keyID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_login);
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("信用报告查询");
		userName_Edt = (CleanableEditText) findViewById(R.id.credit_login_username);
		pwd_Edt = (CleanableEditText) findViewById(R.id.credit_login_password);
		login_Btn = (Button) findViewById(R.id.credit_login_btn);
		login_Btn.setOnClickListener(this);
		register_TV = (TextView) findViewById(R.id.credit_login_register);
		register_TV.setOnClickListener(this);
		SpannableStringBuilder style=new SpannableStringBuilder("注册账号"); 
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);  
        // The span covers characters 0 to 4, the whole four-character text, so the entire register
        // link is drawn blue.
        style.setSpan(blueSpan, 0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		register_TV.setText(style);
		
		yanZhengMa_Edt = (CleanableEditText) findViewById(R.id.credit_register_yanzhengma_edt);
		yanZhengMa_IV = (ImageView) findViewById(R.id.credit_register_yanzhengma_iv);
		
		progressbar = (ProgressBar) findViewById(R.id.credit_register_yanzhengma_progress);
		change_Tv = (TextView) findViewById(R.id.credit_register_yanzhengma_change);
		change_Tv.setOnClickListener(this);
		
		// Requested at once so the image and keyID are ready before the user can submit.
		getYZM();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credit_register_yanzhengma_change:
			// Clears the old image and typed code so a code from the previous image is not sent
			// with the new keyID.
			yanZhengMa_IV.setImageBitmap(null);
			getYZM();
			yanZhengMa_Edt.setText(null);
			break;
		case R.id.credit_login_btn:
			// Both fields are trimmed, so input of only spaces counts as empty and is rejected
			// with a toast.
			final String user = userName_Edt.getText().toString().trim();
			final String pwd = pwd_Edt.getText().toString().trim();
			if(TextUtils.isEmpty(user)){
				showToast("请输入用户名");
				return;
			}
			if(TextUtils.isEmpty(pwd)){
				showToast("请输入密码");
				return;
			}
			login(user,pwd);
			break;
		case R.id.credit_login_register:
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;

		default:
			break;
		}
	}
	/**
	 * Only sends when the captcha field is non-empty after trimming; the reply is parsed as Status
	 * and handled in the listener below.
	 */
	private void login(final String user,final String pwd) {
		String yan = yanZhengMa_Edt.getText().toString().trim();
		if(TextUtils.isEmpty(yan)){
			showToast("请输入验证码");
		}else{
			JSONObject obj = new JSONObject();
			try {
				obj.put("loginName", user);
				obj.put("password", pwd);
				obj.put("isAutoIdentification", false);
				obj.put("verificationCode", yan);
				obj.put("keyID", keyID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
				sendRequest(new CreditRequest(this, HttpUrl.CREDIT_LOGIN, obj,
						new LoanRequest.LoanListener<Status>() {

							@Override
							public void onResponse(Status response) {
								if (response.status == 1) {
									showToast("登录成功");
									//保存的报告属于另一登录名时删除
									if(!user.equals(SharePreferenceHelper.getInstance(LoginActivity.this).getString("credit_login_name", ""))){
										deleteReport();
									}
									SharePreferenceHelper.getInstance(LoginActivity.this)
										.put("credit_login_name", user);
									// The preference key is the login name itself; its boolean
									// records whether that user has answered the questions,
									// defaulting to false.
									boolean hasAnswerQuestion = SharePreferenceHelper.getInstance(LoginActivity.this).getBoolean(user, false);
									Intent intent;
									if(!hasAnswerQuestion){
										intent = new Intent(LoginActivity.this, AnswerQuestionActivity.class);
										intent.putExtra("loginName", user);
										
									}else{
										//已经答过问题了,看是否超过7天
										try (FileInputStream in = openFileInput("report")) {
											// An empty file is not deserialized and also leads to
											// identity verification.
											if(in.available()>0){
												ObjectInputStream inputStream = new ObjectInputStream(in);
												Report report = (Report) inputStream.readObject();
												
												if(report != null && report.baseInfo != null && !TextUtils.isEmpty(report.baseInfo.reportTime)){
													SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
													Date date = format.parse(report.baseInfo.reportTime);
													Calendar reportCalendar = Calendar.getInstance(Locale.CHINA);
													reportCalendar.setTime(date);
													
													Calendar nowCalendar = Calendar.getInstance(Locale.CHINA);
													//如果超过7天
													if((nowCalendar.getTimeInMillis() - reportCalendar.getTimeInMillis()) > 1000L*60*60*24*7){
														deleteReport();
														// Clearing the flag ensures later logins also go to
														// question answering until new answers are given.
														SharePreferenceHelper.getInstance(LoginActivity.this).putBoolean(user, false);
														//跳转到答题页面
														intent = new Intent(LoginActivity.this, AnswerQuestionActivity.class);
														intent.putExtra("loginName", user);
													}else{
														intent = new Intent(LoginActivity.this, PersonalCreditReportActivity.class);
													}
													startActivity(intent);
													finish();
													// Returning here skips the generic startActivity
													// further down, so only one screen is launched.
													return;
												}
												
											}
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (OptionalDataException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (ParseException e) {
											e.printStackTrace();
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
										}
										// Reached whenever no dated report could be read: the file
										// is missing or empty, a read, class or parse error
										// occurs, or reportTime is absent.
										intent = new Intent(LoginActivity.this, IdentityVerificationActivity.class);
									}
									
									startActivity(intent);
									finish();
								}else{
									if (response.errorMsg != null) {
										showToast(response.errorMsg);
									} else {
										showToast("登录失败");
									}
									// Simulating a tap on the change link runs onClick, which
									// fetches a new captcha and keyID and clears the typed code
									// before the retry.
									change_Tv.performClick();
								}
							}
							@Override
							public void onErrorResponse(VolleyError error) {
								showToast("登录失败");
								change_Tv.performClick();
							}
						}, Status.class), true);
		}
	}
	
	/**
	 * Requests a login captcha. On success it stores keyID and shows the Base64-decoded image,
	 * scaled to twice its size. The progress bar hides on success, on server refusal and on
	 * network error.
	 */
	private void getYZM() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("typeOfOperator", "codeOfLogin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		progressbar.setVisibility(View.VISIBLE);
		sendRequest(new CreditRequest(this, HttpUrl.CREDIT_VERIFICATION_CODE, obj,
				new LoanRequest.LoanListener<VerificationCode>() {

					@Override
					public void onResponse(VerificationCode response) {
						if (response.isOK()) {
							try {
								// keyID is stored before decoding, so even if the image fails to
								// decode, the next login uses the newest key.
								keyID = response.keyID;
								 BASE64Decoder decoder = new BASE64Decoder();
								 byte[] iamge = decoder.decodeBuffer(response.imageContent);
								 Bitmap bitmap = BitmapFactory.decodeByteArray(iamge, 0, iamge.length);
								 Matrix matrix = new Matrix();
								 // Doubles both dimensions: a 60×20 image becomes 120×40, with
								 // filtering on to smooth the enlargement.
								 matrix.postScale(2, 2);
								 yanZhengMa_IV.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
							} catch (IOException e) {
								e.printStackTrace();
								showToast("验证码获取失败，请稍后再试");
							}
							
						} else {
							showToast("验证码获取失败，请稍后再试");
						}
						progressbar.setVisibility(View.GONE);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						progressbar.setVisibility(View.GONE);
						showToast("验证码获取失败，请稍后再试");
					}
				}, VerificationCode.class), false);
	}
	
	private void deleteReport(){
		// Same path that openFileInput("report") reads; the result of delete is ignored, so a
		// missing file is silently skipped.
		File file = new File(getFilesDir()+File.separator+"report");
		file.delete();
	}
}
