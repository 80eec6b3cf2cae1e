/*
 * Shows and edits the logged-in user's profile (name, ID card number, phone, emergency contact)
 * and links WeChat, Weibo and QQ accounts to it. onCreate builds the views, registers the WeChat
 * broadcast receiver and loads the account; refreshView then fills the fields from the cached
 * UserInfo, fetching it from the server first if needed. The action bar "保存" menu runs
 * updateUserInfo, which validates the fields and PATCHes them. Each social login flow ends in
 * thirdAuth, which posts the third-party id and nickname; the shared authType field records which
 * flow is running, so callbacks and onActivityResult reach the right SDK. hasUpdate makes finish
 * report RESULT_OK to the caller.
 */
package com.android.ctcf.activity.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.more.credit.LoginActivity;
import com.android.ctcf.activity.web.WebViewActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.entity.UserInfo;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.Util;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the QQ login listener: qqAuth.login passes this, so the outer onComplete,
 * onError and onCancel handle the QQ result.
 */
public class UserInfoActivity extends BaseActivity implements
		View.OnClickListener, IUiListener {

	// 微信授权
	private IWXAPI api;
	/**
	 * First WeChat step: the receiver trades the authorization code for an access token and openid
	 * at this endpoint.
	 */
	private final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";
	/**
	 * Second WeChat step: getWeiXinUserInfo fetches the nickname here with the token and openid.
	 */
	private final String USER_URL = "https://api.weixin.qq.com/sns/userinfo";
	// 微信授权结束

	private LinearLayout wechatPanel;
	private TextView wechatHint;
	private LinearLayout sinaPanel;
	private TextView sinaHint;
	private TextView qqHint;
	private LinearLayout qqPanel;
	private LinearLayout juxinli;
	private TextView data_integrity;

	private EditText user_name_Edt;
	private EditText card_no_Edt;
	private EditText user_phone_edt;

	private EditText emergency_contactName_Edt;
	private EditText emergency_contactPhone_Edt;
	private ImageButton select_contact;

	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	private AuthInfo mAuthInfo;
	private Tencent tencent;
	private QQAuth qqAuth;
	/**
	 * Stays 0 until a social panel is clicked, then holds SINA, WECHAT or QQ. thirdAuth's success
	 * handler and onActivityResult read it to decide which panel to mark and which SDK gets the
	 * result.
	 */
	private int authType = 0;

	/**
	 * SINA, WECHAT and QQ are compared with the auth.type of the server's credits entries and sent
	 * as authentication_type. PHONE_CONTACT and PHONE_BIND are request codes for
	 * startActivityForResult.
	 */
	private final static int SINA = 2;
	private final static int WECHAT = 3;
	private final static int QQ = 4;
	private final static int PHONE_CONTACT = 5;
	private final static int PHONE_BIND = 6;
	/**
	 * Read from the "band" intent extra. When true, saving requires ID number, name and phone, and
	 * a successful save closes the screen with RESULT_OK.
	 */
	private boolean band;
	private LinearLayout xinyongbaogao;
	private TextView creditHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		initView();
		initListener();
		initData();
		// Registered here and unregistered in onDestroy, so the WeChat code can only arrive while
		// this activity exists.
		IntentFilter filter = new IntentFilter(
				WeChatLoginBroadCastReceiver.THIRD_LOGIN_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	private void initView() {
		setActionBarTitle("个人资料");
		wechatHint = (TextView) findViewById(R.id.user_info_wechat_hint);
		wechatPanel = (LinearLayout) findViewById(R.id.user_info_wechat_panel);
		sinaHint = (TextView) findViewById(R.id.user_info_sina_hint);
		sinaPanel = (LinearLayout) findViewById(R.id.user_info_sina_panel);
		qqHint = (TextView) findViewById(R.id.user_info_qq_hint);
		creditHint = (TextView) findViewById(R.id.user_info_credit_report);
		qqPanel = (LinearLayout) findViewById(R.id.user_info_qq_panel);
		juxinli = (LinearLayout) findViewById(R.id.user_info_juxinli);
		juxinli.setOnClickListener(this);
		xinyongbaogao = (LinearLayout) findViewById(R.id.user_info_xinyongbaogao);
		xinyongbaogao.setOnClickListener(this);

		data_integrity = (TextView) findViewById(R.id.user_info_data_integrity);
		user_name_Edt = (EditText) findViewById(R.id.user_info_name);
		card_no_Edt = (EditText) findViewById(R.id.user_info_card_no);
		user_phone_edt = (EditText) findViewById(R.id.user_info_phone_edt);
		user_phone_edt.setOnClickListener(this);

		emergency_contactName_Edt = (EditText) findViewById(R.id.user_info_mergency_contact_name);
		emergency_contactPhone_Edt = (EditText) findViewById(R.id.user_info_mergency_contact_phone);
		select_contact = (ImageButton) findViewById(R.id.user_info_select_contact);
		select_contact.setOnClickListener(this);
		setActionBarMenu("保存", new MyActionBar.OnActionBarMenuClickListener() {

			@Override
			public void onClick(View v) {
				updateUserInfo();
			}
		});
	}

	/**
	 * Null when nobody is logged in; later methods dereference account.user_id without a check and
	 * rely on initData having found an account.
	 */
	private Account account;

	private void initData() {
		band = getIntent().getBooleanExtra("band", false);
		account = MyApplication.getAccount(this);
		if (account == null) {
			// With no account, login handling is left to MyApplication.checkLogin and no fields
			// are filled.
			MyApplication.checkLogin(this);
		} else {
			// Cached user info is shown at once; without it the server is asked first, with a
			// progress dialog.
			if (account.getUserInfo() != null) {
				refreshView();
			} else {
				getUserInfo(true);
			}

		}
	}

	/**
	 * Set only by refreshView from the account. updateUserInfo refuses to save while it is null,
	 * and the success handlers keep it in step with the server.
	 */
	private UserInfo user;

	/** 获取当前的用户信息 */
	private void getUserInfo(boolean showDailog) {
		// The request URL is the GET_USER_INFO base plus user_id. A successful reply is stored in
		// the account and drawn by refreshView. On failure the screen closes, because nothing can
		// be shown or saved without the user info.
		sendRequest(new LoanRequest(this, HttpUrl.GET_USER_INFO.url
				+ account.user_id, HttpUrl.GET_USER_INFO.method,
				new LoanRequest.LoanListener<UserInfo>() {

					@Override
					public void onResponse(UserInfo user) {
						account.setUserInfo(UserInfoActivity.this, user);
						refreshView();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("用户信息查询失败");
						finish();
					}
				}, UserInfo.class), showDailog);
	}

	private void initListener() {
		wechatPanel.setOnClickListener(this);
		sinaPanel.setOnClickListener(this);
		qqPanel.setOnClickListener(this);
	}

	/**
	 * Set after a successful save or phone bind; finish turns it into RESULT_OK.
	 */
	private boolean hasUpdate;

	/** 更新用户信息 */
	private void updateUserInfo() {
		if (user != null) {
			JSONObject obj = new JSONObject();
			JSONObject param = new JSONObject();
			try {
				param.put("type", "users");
				param.put("backup_person_name",
						emergency_contactName_Edt.getText().toString().trim());
				String phone = emergency_contactPhone_Edt.getText().toString()
						.trim();
				// The emergency phone is optional. It is checked only when non-empty and must
				// differ from the user's own phone; an empty value is still sent as "".
				if (!TextUtils.isEmpty(phone)) {
					if (!Util.isPhoneNumber(phone)) {
						showToast("紧急联系人手机号码无效");
						return;
					}

					if (phone.equals(user.telephone)) {
						showToast("手机号码重复");
						return;
					}
				}
				param.put("backup_person_telephone", phone);

				String no = card_no_Edt.getText().toString().trim();
				// Three cases. In normal mode, a bound user or an empty ID number is sent without
				// ID validation. An unbound user with a typed ID must pass isIdentityCardValid. In
				// bind mode, ID, name and phone are all required and the ID must be valid.
				if (!band) {
					if (user.isBind() || TextUtils.isEmpty(no)) {
						param.put("id_card_type", "1");
						param.put("id_card_no", no);
						param.put("name",
								user_name_Edt.getText().toString().trim());
						param.put("telephone", user_phone_edt.getText()
								.toString().trim());
					} else {
						if (!Util.isIdentityCardValid(no)) {
							showToast("证件号码无效");
							return;
						}
						param.put("id_card_type", "1");
						param.put("id_card_no", no);
						param.put("name",
								user_name_Edt.getText().toString().trim());
						param.put("telephone", user_phone_edt.getText()
								.toString().trim());
					}
				} else {
					if (TextUtils.isEmpty(no)) {
						showToast("请填写证件号");
						return;
					}
					if (!Util.isIdentityCardValid(no)) {
						showToast("证件号码无效");
						return;
					}
					String name = user_name_Edt.getText().toString().trim();
					String telephone = user_phone_edt.getText().toString()
							.trim();
					if (TextUtils.isEmpty(name)) {
						showToast("请填写名字");
						return;
					}
					if (TextUtils.isEmpty(telephone)) {
						showToast("请填写手机号");
						return;
					}
					param.put("id_card_type", "1");
					param.put("id_card_no", no);
					param.put("name", name);
					param.put("telephone", telephone);
				}

				obj.put("data", param);
				// The PATCH goes to UPDATE_USER_INFO url + user_id + "/contacts" with the body
				// {"data": param}, with a progress dialog.
				sendRequest(new LoanRequest(this,
						HttpUrl.UPDATE_USER_INFO.url + account.user_id
								+ "/contacts", Request.Method.PATCH, obj,
						new LoanRequest.LoanListener<UserInfo>() {

							@Override
							public void onResponse(UserInfo response) {
								// A null response body ends the handler with no toast and no state
								// change.
								if (response != null) {
									account.setUserInfo(UserInfoActivity.this,
											response);
									hasUpdate = true;
									// Only these fields are copied into the screen's user; the
									// full response is already stored in the account above.
									user.backup_person_name = response.backup_person_name;
									user.backup_person_telephone = response.backup_person_telephone;
									user.credit_result = response.credit_result;
									user.id_card_no = response.id_card_no;
									user.name = response.name;
									// The raw percentage is shown first, then corrected. For "120"
									// the text becomes 100% and the smile icon with a light
									// background is used because 120 > 60. For "45" the sad icon
									// and pink background are used. A non-numeric value changes
									// only the text.
									data_integrity.setText("当前资料完整度："
											+ user.credit_result + "%");
									if (Util.isNumber(user.credit_result)) {
										Double result = Double
												.parseDouble(user.credit_result);
										if (result.compareTo(100.0d) > 0) {
											data_integrity
													.setText("当前资料完整度：100%");
										}
										if (result.compareTo(60.0d) > 0) {
											data_integrity
													.setCompoundDrawablesWithIntrinsicBounds(
															getResources()
																	.getDrawable(
																			R.drawable.emoji_smile),
															null, null, null);
											data_integrity
													.setBackgroundColor(Color
															.rgb(250, 255, 252));
										} else {
											data_integrity
													.setCompoundDrawablesWithIntrinsicBounds(
															getResources()
																	.getDrawable(
																			R.drawable.emoji_sad),
															null, null, null);
											data_integrity
													.setBackgroundColor(getResources()
															.getColor(
																	R.color.pink));
										}
									}

									// In bind mode a successful save ends the screen with
									// RESULT_OK. Otherwise the user stays on the screen.
									if (band) {
										setResult(RESULT_OK);
										showToast("绑定成功");
										UserInfoActivity.this.finish();
									} else {
										showToast("修改成功");
									}

								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								handleResponseErr(error, "修改失败");
							}
						}, UserInfo.class), true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			showToast("个人信息异常");
		}
	}

	/**
	 * Copies the account's cached UserInfo into user and every widget. It is called after loading
	 * and after each re-fetch, so it must be safe to run more than once.
	 */
	private void refreshView() {
		user = account.getUserInfo();
		if (user != null) {
			// An empty credit_result shows a fixed 20%. Unlike updateUserInfo, this path only
			// applies the smile decoration above 60; lower values keep the layout's default look.
			if (!TextUtils.isEmpty(user.credit_result)) {
				data_integrity.setText("当前资料完整度：" + user.credit_result + "%");
				if (Util.isNumber(user.credit_result)) {
					Double result = Double.parseDouble(user.credit_result);
					if (result.compareTo(100.0d) > 0) {
						data_integrity.setText("当前资料完整度：100%");
					}
					if (result.compareTo(60.0d) > 0) {
						data_integrity.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(
										R.drawable.emoji_smile), null, null,
								null);
						data_integrity.setBackgroundColor(Color.rgb(250, 255,
								252));
					}
				}

			} else {
				data_integrity.setText("当前资料完整度：20%");
			}
			user_name_Edt.setText(user.name);
			card_no_Edt.setText(user.id_card_no);
			// Once a phone is known, the field is filled and locked.
			if (!TextUtils.isEmpty(user.telephone)) {
				user_phone_edt.setText(user.telephone);
				user_phone_edt.setEnabled(false);
			}

			emergency_contactName_Edt.setText(user.backup_person_name);
			emergency_contactPhone_Edt.setText(user.backup_person_telephone);
			// A bound user can no longer edit name, ID number or phone.
			if (user.isBind()) {
				user_name_Edt.setEnabled(false);
				card_no_Edt.setEnabled(false);
				user_phone_edt.setEnabled(false);
			}

			// Each credits entry whose type equals a panel's constant marks that panel as
			// authenticated and removes its click listener, so that flow cannot start again.
			// Entries of other types are ignored.
			if (user.credits != null && user.credits.size() != 0) {
				for (UserInfo.Authentication auth : user.credits) {
					if (auth != null) {
						if (auth.type == WECHAT) {
							wechatPanel.setOnClickListener(null);
							wechatHint.setText("已认证");
							wechatHint.setTextColor(Color.parseColor("#4EBE3D"));
							wechatHint
									.setBackgroundResource(R.drawable.authentication);
						}
						if (auth.type == SINA) {
							sinaPanel.setOnClickListener(null);
							sinaHint.setText("已认证");
							sinaHint.setTextColor(Color.parseColor("#4EBE3D"));
							sinaHint.setBackgroundResource(R.drawable.authentication);
						}
						if (auth.type == QQ) {
							qqPanel.setOnClickListener(null);
							qqHint.setText("已认证");
							qqHint.setTextColor(Color.parseColor("#4EBE3D"));
							qqHint.setBackgroundResource(R.drawable.authentication);
						}
					}
				}
			}

			// The "report" file in app-private storage marks the credit report as queried when it
			// has bytes. A missing file is only logged and the hint stays as it is.
			FileInputStream in;
			try { // 获取用户信用报告信息
				in = openFileInput("report");
				if (in.available() > 0) {
					creditHint.setText("已查询");
					creditHint.setTextColor(Color.parseColor("#4EBE3D"));
					creditHint.setBackgroundResource(R.drawable.authentication);
				}
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The bind screen gets user_id; its "phone" result is handled under PHONE_BIND in
		// onActivityResult.
		case R.id.user_info_phone_edt: {
			Intent intent = new Intent(this, TelephoneBindActivity.class);
			intent.putExtra("user_id", account.user_id);
			startActivityForResult(intent, PHONE_BIND);
		}
			break;
		// System contact picker; onActivityResult reads the chosen contact's name and first phone
		// number.
		case R.id.user_info_select_contact: {
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PHONE_CONTACT);
		}
			break;
		case R.id.user_info_wechat_panel: {
			// authType is set before the request. In this class the WeChat code is picked up only
			// by WeChatLoginBroadCastReceiver, because onActivityResult has no WeChat case.
			authType = WECHAT;
			if (api == null) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			}
			api.registerApp("YOUR_WECHAT_APP_ID");
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "weixin";
			req.state = "ctcf";
			api.sendReq(req);
			break;
		}
		case R.id.user_info_sina_panel: {
			// The Weibo AuthInfo and SsoHandler are built once and reused. The SSO result comes
			// back through onActivityResult and authorizeCallBack.
			authType = SINA;
			if (mAuthInfo == null) {
				mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
						"http://www.redirect.example", "");
				mSsoHandler = new SsoHandler(this, mAuthInfo);
			}
			mSsoHandler.authorize(new AuthListener());
			break;
		}
		case R.id.user_info_qq_panel: {
			// tencent and qqAuth are created together the first time. Login uses qqAuth, while
			// tencent is kept to forward onActivityResult.
			authType = QQ;
			if (tencent == null) {
				tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
						this.getApplicationContext());
				qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID",
						this.getApplicationContext());
			}
			qqAuth.login(this, "get_user_info", this);
			break;
		}
		case R.id.user_info_juxinli: {
			// Checks the saved UserInfo in the account, not the edit fields, so name, ID and phone
			// must be saved first. Each missing item stops the click with its own toast.
			if (account.getUserInfo() != null) {
				if (TextUtils.isEmpty(account.getUserInfo().name)) {
					showToast("请填写姓名并保存");
					return;
				}
				if (TextUtils.isEmpty(account.getUserInfo().id_card_no)) {
					showToast("请填写身份证并保存");
					return;
				}
				if (TextUtils.isEmpty(account.getUserInfo().telephone)) {
					showToast("请填写手机号并保存");
					return;
				}

				String url = "https://app.juxinli.com/v2/#/init/";
				// The config JSON carries basic_info, two e-business site entries, a colour style
				// and an org account. Its text is appended as is to the page address. A JSON
				// failure is only logged, and the page still opens with whatever was built.
				JSONObject obj = new JSONObject();
				JSONObject info = new JSONObject();
				try {
					info.put("name", account.getUserInfo().name);
					info.put("id_card_num", account.getUserInfo().id_card_no);
					info.put("cell_phone_num", account.getUserInfo().telephone);
					info.put("contact", new JSONArray());
					obj.put("basic_info", info);
					JSONArray array = new JSONArray();
					JSONObject jingdong = new JSONObject();
					jingdong.put("name", "jingdong");
					jingdong.put("category", "e_business");
					array.put(jingdong);
					JSONObject taobao = new JSONObject();
					taobao.put("name", "taobao");
					taobao.put("category", "e_business");
					array.put(taobao);

					obj.put("selected_website", array);

					JSONObject style = new JSONObject();
					style.put("colorStyle", "zhongtengxin");
					obj.put("set", style);

					JSONObject org_info = new JSONObject();
					org_info.put("account", "YOUR_JUXINLI_ORG_ACCOUNT");
					obj.put("org_info", org_info);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(UserInfoActivity.this,
						WebViewActivity.class);
				intent.putExtra("url", url + obj.toString());
				intent.putExtra("title", "运营数据认证");
				startActivity(intent);
			} else {
				showToast("请填写个人资料并保存");
			}
		}
			break;
		case R.id.user_info_xinyongbaogao: {
			// Opens the credit-report login screen; refreshView later marks the report as queried
			// by reading the "report" file.
			startActivity(new Intent(this, LoginActivity.class));
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Second WeChat step. A reply with nickname leads to thirdAuth(openid, nickname, WECHAT).
	 * Otherwise the server's errmsg is shown if present. A null body does nothing.
	 */
	private void getWeiXinUserInfo(String token, String openId) {
		String param = "access_token=" + token + "&openid=" + openId;
		sendVolleyRequest(new StringRequest(USER_URL + "?" + param,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response != null) {
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.has("nickname")) {
									thirdAuth(obj.getString("openid"),
											obj.getString("nickname"), WECHAT);
								} else {
									if (obj.has("errmsg")) {
										showToast(obj.getString("errmsg"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The server's error body is logged when there is one, before the generic
						// toast.
						if (error.networkResponse != null
								&& error.networkResponse.data != null) {
							Log.e("weixinerror", new String(
									error.networkResponse.data));
						}
						error.printStackTrace();
						showToast("获取个人信息失败");
					}
				}), true, "正在获取个人信息...");
	}

	/** 用第三方信息认证 */
	private void thirdAuth(String thridId, String nichName, int type) {
		JSONObject obj = new JSONObject();
		JSONObject param = new JSONObject();

		try {
			param.put("type", "users-credit-evaluation");
			param.put("authentication_name", nichName);
			param.put("user_id", account.user_id);
			param.put("authentication_id", thridId);
			param.put("authentication_type", type + "");
			obj.put("data", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendRequest(new LoanRequest(this, HttpUrl.THIRD_AUTH, obj,
				new LoanRequest.LoanListener<Object>() {

					@Override
					public void onResponse(Object obj) {
						// Re-fetching quietly refreshes the account, and refreshView also marks
						// panels from the new credits list.
						getUserInfo(false);
						switch (authType) {
						case SINA:
							sinaPanel.setOnClickListener(null);
							sinaHint.setText("已认证");
							sinaHint.setTextColor(Color.parseColor("#4EBE3D"));
							sinaHint.setBackgroundResource(R.drawable.authentication);
							break;
						case WECHAT:
							wechatPanel.setOnClickListener(null);
							wechatHint.setText("已认证");
							wechatHint
									.setTextColor(Color.parseColor("#4EBE3D"));
							wechatHint
									.setBackgroundResource(R.drawable.authentication);
							break;
						case QQ:
							qqPanel.setOnClickListener(null);
							qqHint.setText("已认证");
							qqHint.setTextColor(Color.parseColor("#4EBE3D"));
							qqHint.setBackgroundResource(R.drawable.authentication);
							break;
						default:
							break;
						}

					}

					@Override
					public void onErrorResponse(VolleyError error) {
						handleResponseErr(error, "认证失败");
					}
				}, Object.class), false);
	}

	// ///////////////Tencent
	@Override
	public void onCancel() {
		showToast("取消授权");
	}

	@Override
	public void onComplete(Object value) {
		if (qqAuth.getQQToken() != null && qqAuth.getQQToken().getOpenId() != null) {

			com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(
					this, qqAuth.getQQToken());
			getDialog().show();
			info.getUserInfo(new IUiListener() {

				@Override
				public void onError(UiError error) {
					showToast("获取个人信息失败");
					getDialog().dismiss();
				}

				@Override
				public void onComplete(Object value) {
					JSONObject obj = (JSONObject) value;
					if (obj.has("nickname")) {
						try {
							thirdAuth(qqAuth.getQQToken().getOpenId(), obj
									.getString("nickname"), QQ);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						showToast("获取个人信息失败");
						getDialog().dismiss();
					}
				}

				@Override
				public void onCancel() {
					getDialog().dismiss();
				}
			});

		} else {
			showToast("获取个人信息失败");
		}
	}

	@Override
	public void onError(UiError error) {
		showToast("授权失败");
	}

	// //////////////////////////////////////////微信登录回调
	private WeChatLoginBroadCastReceiver receiver = new WeChatLoginBroadCastReceiver();

	/**
	 * Handles the WeChat login broadcast. Only intents whose "opertion" extra equals
	 * "weixin_login" are used; their "code" is traded for a token in a GET request, then
	 * getWeiXinUserInfo runs.
	 */
	public class WeChatLoginBroadCastReceiver extends BroadcastReceiver {

		public static final String THIRD_LOGIN_ACTION = "com.android.ctcf.thirdlogin";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String operation = intent.getStringExtra("opertion");
				if ("weixin_login".equals(operation)) {
					String code = intent.getStringExtra("code");
					String param = "appid=YOUR_WECHAT_APP_ID"
							+ "&secret=YOUR_WECHAT_APP_SECRET"
							+ "&code=" + code
							+ "&grant_type=authorization_code";

					sendVolleyRequest(new StringRequest(ACCESS_TOKEN_URL
							+ "?" + param, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							if (response != null) {
								try {
									JSONObject obj = new JSONObject(response);
									// A reply with access_token carries the openid used in the
									// next step. Otherwise errmsg is shown if present, and JSON
									// errors are only logged.
									if (obj.has("access_token")) {
										String token = obj
												.getString("access_token");
										String openId = obj.getString("openid");
										Log.e("debug", "wechat succes==openId="
												+ openId);
										getWeiXinUserInfo(token, openId);
									} else {
										if (obj.has("errmsg")) {
											showToast(obj.getString("errmsg"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								showToast("访问用户信息失败");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showToast("访问用户信息失败");
							error.printStackTrace();
						}
					}), true, "正在验证权限...");
				}
			}
		}
	}

	// ///////////////微信end

	// /////////////////sina
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				getSinaUserUid(mAccessToken.getToken());
			} else {
				String code = values.getString("code");
				showToast("授权失败" + code);
			}
		}

		@Override
		public void onCancel() {
			showToast("授权取消");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			e.printStackTrace();
			Toast.makeText(UserInfoActivity.this,
					"Auth" + " exception : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 向微博获取用户唯一id
	 */
	private void getSinaUserUid(final String token) {
		String url = "https://api.weibo.com/oauth2/get_token_info";
		sendVolleyRequest(new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response != null) {
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.has("uid")) {
									getSinaUserInfo(obj.getString("uid"), token);
								} else {
									showToast("获取个人信息失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							showToast("获取个人信息失败");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("access_token", token);
				return map;
			}
		}, true, "正在获取个人信息...");
	}

	/**
	 * GETs the profile with source, token and uid as query parameters. A reply with screen_name
	 * calls thirdAuth, with the numeric id turned into a string as the third-party id.
	 */
	private void getSinaUserInfo(String uid, final String token) {
		String url = "https://api.weibo.com/2/users/show.json";

		StringBuilder param = new StringBuilder(url);
		param.append("?");
		param.append("&source=");
		param.append("YOUR_WEIBO_APP_KEY");
		param.append("&access_token=");
		param.append(token);
		param.append("&uid=");
		param.append(uid);
		sendVolleyRequest(new StringRequest(param.toString(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.has("screen_name")) {
								thirdAuth(obj.getInt("id") + "", obj
										.getString("screen_name"), SINA);
							} else {
								showToast("获取个人信息失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						showToast("获取个人信息失败");
					}
				}), true, "正在获取个人信息...");
	}

	// ////////////sina end
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PHONE_CONTACT) {
			if (data != null) {
				// 取得联系人名字
				Uri contactData = data.getData();
				@SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(contactData, null, null, null,
						null);
				// Only the first row of the picked contact is read: its display name, _ID and
				// HAS_PHONE_NUMBER.
				if (cursor.moveToFirst()) {
					String name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String contactId = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					emergency_contactName_Edt.setText(name);

					// For contacts with a phone, only the first number is used. Example: "+86 138
					// 0000 0000" loses the prefix to give " 138 0000 0000", then all whitespace is
					// removed to give "13800000000".
					if ("1".equalsIgnoreCase(hasPhone)) {
						Cursor phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ "=?", new String[] { contactId }, null);
						if (phones.moveToFirst()) {
							String phoneNumber = phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if (phoneNumber != null) {
								if (phoneNumber.startsWith("+86")) {
									phoneNumber = phoneNumber.substring(3);
								}
								// 空白字符替换作用
								phoneNumber = phoneNumber.replaceAll("\\s*", "");
							}
							if (phoneNumber != null) {
								emergency_contactPhone_Edt
										.setText(phoneNumber);
							}
						}
						phones.close();
					}
				}
				// The managedQuery cursor is closed here only below API level 14.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cursor.close();
				}
			}
		} else if (requestCode == PHONE_BIND) {
			// A null data intent, such as after a cancel, changes nothing. Otherwise the bound
			// phone is shown, locked, stored in user and flagged for the caller.
			if (data != null) {
				String phone = data.getStringExtra("phone");
				user_phone_edt.setText(phone);
				user_phone_edt.setEnabled(false);
				user.telephone = phone;
				hasUpdate = true;
			}
		} else {

			// authType picks the SDK that started the flow. Weibo SSO and QQ each expect their own
			// result here, and the handler or client must already exist.
			switch (authType) {
			case SINA:
				// SSO 授权回调
				if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
				break;
			case QQ:
				if (tencent != null) {
					tencent.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public void finish() {
		if (hasUpdate) {
			setResult(RESULT_OK);
		}
		super.finish();
	}
}
