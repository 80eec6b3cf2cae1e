/*
 * Signs a user in, either with a phone number and password or through WeChat, QQ or Sina Weibo
 * authorization, and stores the server's Account reply as the login. Each third-party path chains
 * several asynchronous calls that end in thirdLogin. WeChat's authorization code arrives through a
 * local broadcast caught by the inner receiver. QQ and Weibo results come back through
 * onActivityResult, which forwards them to the right SDK using cur_login_type set on the button
 * click. The receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.android.ctcf.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.notice.NoticeListActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.entity.UserInfo;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		IUiListener {

	private Button login_Btn;
	private EditText phone_EditText, pwd_EditText;
	private ImageButton weChat_ImgBtn, qq_ImgBtn, sina_ImgBtn;
	private IWXAPI api;
	/**
	 * Non-static inner class instance, so it holds this activity and can call showToast and
	 * sendVolleyRequest directly.
	 */
	private ThirdLoginBroadCastReceiver receiver = new ThirdLoginBroadCastReceiver();
	private TextView forgetPassword_Tv;
	private final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";
	private final String USER_URL = "https://api.weixin.qq.com/sns/userinfo";
	/**
	 * These codes are sent to the server as third_party_type (for example QQ becomes "4") and also
	 * select the branch in onActivityResult.
	 */
	private final int THIRD_ACCOUT_LOGIN_TYPE_QQ = 4;
	private final int THIRD_ACCOUT_LOGIN_TYPE_WEXIN = 3;
	private final int THIRD_ACCOUT_LOGIN_TYPE_SINA = 2;
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Set on each third-party button click and read in onActivityResult; it stays 0 until the
	 * first click, so results then fall into the default branch.
	 */
	private int cur_login_type;
	/**
	 * -1 means no follow-on screen after a password login; filled from the "to_activity" intent
	 * extra in findViews.
	 */
	private int to_activity = -1;
	public static final int TO_ACTIVITY_NOTIC = 0;
	private SsoHandler mSsoHandler;
	private AuthInfo mAuthInfo;
	private QQAuth qqAuth;
	private Tencent tencent;
	private Oauth2AccessToken mAccessToken;
	public static final int NORMAL = 1;
	public static final int NEED_LOGIN = 2;
	/**
	 * Stays NORMAL unless the intent extra "login_type" is NEED_LOGIN, which changes what the back
	 * button does.
	 */
	private int login_type = NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViews();
		IntentFilter filter = new IntentFilter(
				ThirdLoginBroadCastReceiver.THIRD_LOGIN_ACTION);
		// Must be paired with the unregister in onDestroy, or the broadcast manager keeps a
		// reference to this destroyed activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	private void findViews() {
		setActionBarTitle("登录");
		setActionBarMenu("注册",
				new MyActionBar.OnActionBarMenuClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginActivity.this,
								RegisterActivity.class);
						startActivity(intent);
					}
				});
		// A missing extra leaves the default NORMAL.
		login_type = getIntent().getIntExtra("login_type",
				NORMAL);
		phone_EditText = (EditText) findViewById(R.id.login_phone);
		pwd_EditText = (EditText) findViewById(R.id.login_password);
		login_Btn = (Button) findViewById(R.id.login_btn);
		login_Btn.setOnClickListener(this);
		weChat_ImgBtn = (ImageButton) findViewById(R.id.login_wechat_btn);
		weChat_ImgBtn.setOnClickListener(this);
		qq_ImgBtn = (ImageButton) findViewById(R.id.login_qq_btn);
		qq_ImgBtn.setOnClickListener(this);
		sina_ImgBtn = (ImageButton) findViewById(R.id.login_sina_btn);
		sina_ImgBtn.setOnClickListener(this);
		forgetPassword_Tv = (TextView) findViewById(R.id.login_find_pwd);
		forgetPassword_Tv.setOnClickListener(this);
		to_activity = getIntent().getIntExtra(
				"to_activity", -1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Both inputs are trimmed, so a field holding only spaces counts as empty and shows a
			// toast instead of sending a request.
			String phone = phone_EditText.getText().toString().trim();
			String pwd = pwd_EditText.getText().toString().trim();
			if (phone.length() == 0) {
				showToast("请输入手机号");
				break;
			}
			if (pwd.length() == 0) {
				showToast("请输入密码");
				break;
			}
			login(phone, pwd);
			break;
		case R.id.login_wechat_btn:
			cur_login_type = THIRD_ACCOUT_LOGIN_TYPE_WEXIN;
			// The WeChat API object is created and registered once and then reused on later
			// clicks.
			if (api == null) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
				api.registerApp("YOUR_WECHAT_APP_ID");
			}
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "weixin";
			req.state = "ctcf";
			// sendReq returns no result here; the auth code comes back later through
			// ThirdLoginBroadCastReceiver.
			api.sendReq(req);
			break;
		case R.id.login_qq_btn:
			cur_login_type = THIRD_ACCOUT_LOGIN_TYPE_QQ;
			// Both Tencent objects are created together on the first QQ click. tencent is needed
			// later by onActivityResult, and qqAuth by onComplete.
			if (tencent == null) {
				tencent = Tencent.createInstance(QQ_APP_ID,
						getApplicationContext());
				qqAuth = QQAuth.createInstance(QQ_APP_ID,
						getApplicationContext());
			}
			// Passing this as the listener routes the outcome to this activity's onComplete,
			// onError and onCancel.
			qqAuth.login(this, "get_user_info", this);
			break;
		case R.id.login_sina_btn:
			cur_login_type = THIRD_ACCOUT_LOGIN_TYPE_SINA;
			// Built once. The authorize result reaches AuthListener only after onActivityResult
			// calls authorizeCallBack.
			if (mSsoHandler == null) {
				mAuthInfo = new AuthInfo(this, SINA_APP_KEY,
						"http://www.lender.example", "");
				mSsoHandler = new SsoHandler(this, mAuthInfo);
			}
			mSsoHandler.authorize(new AuthListener());
			break;
		case R.id.login_find_pwd:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		}

	}

	/**
	 * Sends the phone as filter[account] and the password as filter[id_code]. On success it stores
	 * the token and account, then finishes in every case. With to_activity 0 it opens
	 * NoticeListActivity and sets no result. With -1 it returns RESULT_OK to the caller. Any other
	 * value just finishes.
	 */
	private void login(String phone, String pwd) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("filter[account]", phone);
		map.put("filter[id_code]", pwd);
		LoanRequest<Account> request = new LoanRequest<Account>(this,
				HttpUrl.LOGIN.url, map, new LoanRequest.LoanListener<Account>() {

					@Override
					public void onResponse(Account user) {
						showToast("登录成功");
						setToken(LoginActivity.this, user.ssoToken);
						((MyApplication) getApplication()).setAccount(user);
						if (to_activity != -1) {
							switch (to_activity) {
							case TO_ACTIVITY_NOTIC:
								Intent intent = new Intent(LoginActivity.this,
										NoticeListActivity.class);
								startActivity(intent);
								break;
							default:
								break;
							}
						} else {
							setResult(RESULT_OK);
						}
						finish();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// The failure is handled by the base class with the given fallback
						// message.
						handleResponseErr(error,
								"登录失败");
					}
				}, Account.class);
		sendRequest(request, true);
	}

	/**
	 * Requests the profile by appending userId to the endpoint URL and attaches it to the current
	 * account; errors are ignored.
	 */
	private void getUserInfo(String userId) {
		LoanRequest<UserInfo> request = new LoanRequest<UserInfo>(this,
				HttpUrl.GET_USER_INFO.url + userId, HttpUrl.GET_USER_INFO.method,
				new LoanRequest.LoanListener<UserInfo>() {

					@Override
					public void onResponse(UserInfo userinfo) {
						MyApplication application = (MyApplication) getApplication();
						// Precondition: the application must already hold an account here, or this
						// call throws a NullPointerException.
						application.getAccount()
								.setUserInfo(getApplicationContext(), userinfo);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, UserInfo.class);
		sendRequest(request, true);
	}

	@Override
	public void onBackPressed() {
		// In NEED_LOGIN mode, back never runs the default behaviour. If the user is not logged in,
		// MainActivity is brought forward. If already logged in, nothing happens.
		if (login_type == NEED_LOGIN) {
			if (!MyApplication.isLogin(this)) {
				Intent inent = new Intent(this, MainActivity.class);
				// CLEAR_TOP finishes every activity above an existing MainActivity, including this
				// one. SINGLE_TOP reuses that instance through onNewIntent instead of recreating
				// it.
				inent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				inent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(inent);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// WeChat has no branch because its result arrives by broadcast, not through an activity
		// result.
		switch (cur_login_type) {
		case THIRD_ACCOUT_LOGIN_TYPE_QQ:
			if (tencent != null) {
				tencent.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case THIRD_ACCOUT_LOGIN_TYPE_SINA:
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds
	 * {"data":{"type":"third-accounts","third_party_id":…,"third_party_type":…,"nick_name":…}}
	 * with the type sent as a string. Unlike login, success ignores to_activity and always sets
	 * RESULT_OK before finishing.
	 */
	private void thirdLogin(String thirdAccountId, String nickName, int type) {
		JSONObject obj = new JSONObject();
		JSONObject param = new JSONObject();
		try {
			param.put("type",
					"third-accounts");
			param.put("third_party_id", thirdAccountId);
			param.put("third_party_type", type + "");
			param.put("nick_name", nickName);
			obj.put("data", param);
		} catch (JSONException e) {
			// If building the JSON fails, the stack trace is printed and the request is still sent
			// with whatever obj holds.
			e.printStackTrace();
		}
		LoanRequest<Account> request = new LoanRequest<Account>(this,
				HttpUrl.THIRD_ACCOUNT_LOGIN, obj, new LoanRequest.LoanListener<Account>() {

					@Override
					public void onResponse(Account account) {
						showToast(account.nick_name + " "
								+ "登录成功");
						setToken(LoginActivity.this, account.ssoToken);
						((MyApplication) getApplication()).setAccount(account);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("登录失败");
					}
				}, Account.class);
		sendRequest(request, true, "正在登陆...");
	}

	// Receives the WeChat auth code and exchanges it for an access token
	public class ThirdLoginBroadCastReceiver extends BroadcastReceiver {

		/**
		 * Must match both the action used for the IntentFilter in onCreate and the action of the
		 * sender's broadcast.
		 */
		public static final String THIRD_LOGIN_ACTION = "com.android.ctcf.thirdlogin";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Only broadcasts whose "opertion" extra equals "weixin_login" are handled; all
				// others are ignored.
				String operation = intent
						.getStringExtra("opertion");
				if ("weixin_login".equals(operation)) {
					String code = intent.getStringExtra("code");
					// Forms the query string for the code-for-token exchange: app id, secret, the
					// received code and grant_type authorization_code.
					String param = "appid="
							+ "YOUR_WECHAT_APP_ID"
							+ "&secret="
							+ "YOUR_WECHAT_APP_SECRET"
							+ "&code="
							+ code
							+ "&grant_type="
							+ "authorization_code";
					sendVolleyRequest(
							new StringRequest(ACCESS_TOKEN_URL + "?" + param,
									new Response.Listener<String>() {

										@Override
										public void onResponse(String response) {
											if (response != null) {
												try {
													JSONObject obj = new JSONObject(
															response);
													// A reply with access_token moves on to the profile
													// step with that token and openid. A reply with
													// errmsg shows that text. A reply with neither does
													// nothing. Malformed JSON only prints a trace.
													if (obj.has("access_token")) {
														String token = obj
																.getString("access_token");
														String openId = obj
																.getString("openid");
														getWeiXinUserInfo(
																token, openId);
													} else if (obj
															.has("errmsg")) {
														showToast(obj
																.getString("errmsg"));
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
										public void onErrorResponse(
												VolleyError error) {
											showToast("访问用户信息失败");
											error.printStackTrace();
										}
									}), true, "正在验证权限...");
				}
			}
		}

	}

	/**
	 * Second WeChat step: fetches the profile with the token and openid. A reply containing
	 * nickname hands openid and nickname to thirdLogin as type 3. A null reply is ignored
	 * silently.
	 */
	private void getWeiXinUserInfo(String token, String openId) {
		String param = "access_token=" + token + "&openid=" + openId;
		sendVolleyRequest(
				new StringRequest(USER_URL + "?" + param,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								if (response != null) {
									try {
										JSONObject obj = new JSONObject(
												response);
										if (obj.has("nickname")) {
											thirdLogin(
													obj.getString("openid"),
													obj.getString("nickname"),
													THIRD_ACCOUT_LOGIN_TYPE_WEXIN);
										} else if (obj.has("errmsg")) {
											showToast(obj.getString("errmsg"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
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

	/**
	 * Receives the Weibo SSO outcome once authorizeCallBack runs. A valid session continues to the
	 * uid lookup. An invalid one shows a toast with the bundle's "code" value.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				final String token = mAccessToken.getToken();
				getSinaUserUid(token);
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
			Toast.makeText(LoginActivity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * First Weibo profile step: POSTs the token and reads uid from the reply, then calls
	 * getSinaUserInfo with that uid. Transport errors are only printed, with no toast.
	 */
	private void getSinaUserUid(final String token) {
		String url = "https://api.weibo.com/oauth2/get_token_info";
		StringRequest req = new StringRequest(Request.Method.POST, url,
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
			// Volley calls this to build the form-encoded POST body, which is how the token
			// reaches the server.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("access_token", token);
				return map;
			}
		};
		sendVolleyRequest(req, true, "正在获取个人信息...");
	}

	/**
	 * Final Weibo step. A reply containing screen_name calls thirdLogin with the numeric id
	 * converted to a string and type 2. Otherwise, or on a network error, it shows a failure
	 * toast.
	 */
	private void getSinaUserInfo(String uid, final String token) {
		String url = "https://api.weibo.com/2/users/show.json";
		StringRequest req = new StringRequest(
				url + "?" + "&source=" + SINA_APP_KEY + "&access_token="
						+ token + "&uid=" + uid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.has("screen_name")) {
								thirdLogin(obj.getInt("id") + "",
										obj.getString("screen_name"),
										THIRD_ACCOUT_LOGIN_TYPE_SINA);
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
				});
		sendVolleyRequest(req, true, "正在获取个人信息...");
	}

	/**
	 * This and the next two callbacks belong to the QQ login started with qqAuth.login.
	 */
	@Override
	public void onCancel() {
		showToast("取消授权");
	}

	/**
	 * Continues only when qqAuth holds a token with an openid. It shows the progress dialog and
	 * fetches the QQ profile, then calls thirdLogin with the openid and nickname.
	 */
	@Override
	public void onComplete(Object arg0) {
		if (qqAuth.getQQToken() != null
				&& qqAuth.getQQToken().getOpenId() != null) {
			com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(this, qqAuth.getQQToken());
			getDialog().show();
			info.getUserInfo(new IUiListener() {

				@Override
				public void onError(UiError arg0) {
					showToast("获取个人信息失败");
					// The dialog opened before getUserInfo must be dismissed on each failure path,
					// or it stays on screen.
					getDialog().dismiss();
				}

				@Override
				public void onComplete(Object arg0) {
					// Assumes the SDK delivers the profile as a JSONObject; any other type throws
					// a ClassCastException.
					JSONObject obj = (JSONObject) arg0;
					if (obj.has("nickname")) {
						try {
							thirdLogin(qqAuth.getQQToken().getOpenId(),
									obj.getString("nickname"),
									THIRD_ACCOUT_LOGIN_TYPE_QQ);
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
	public void onError(UiError arg0) {
		// Covers QQ authorization errors only; profile-fetch errors are handled by the nested
		// listener above.
		showToast("授权失败");
	}
}
