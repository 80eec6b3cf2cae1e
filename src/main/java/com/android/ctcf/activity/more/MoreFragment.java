/*
 * Builds the "more" tab, which holds the account summary, notice count, manager call, password and
 * gesture settings, share, version check and logout, and routes every click through one handler.
 * The inflated view is kept in baseView, so setup and the version request run only on the first
 * onCreateView, while onResume refreshes the login-dependent parts each time the tab shows.
 * Entries that need an account start LoginActivity first with a TO_* request code;
 * onActivityResult turns a RESULT_OK from login into opening the target, and FROM_* codes handle
 * what the target screens return. Logout clears the local session, tells the host through
 * MorePageListener and reruns onResume to show the logged-out layout.
 */
package com.android.ctcf.activity.more;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.base.BaseFragment;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.notice.NoticeListActivity;
import com.android.ctcf.dialog.DialogUtils;
import com.android.ctcf.dialog.UpdateDialog;
import com.android.ctcf.entity.Account;
import com.android.ctcf.entity.Count;
import com.android.ctcf.entity.Version;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.util.ShareUtil;
import com.android.ctcf.util.Util;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 更多界面
 * 
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {
	private final static String DEFAULT_PHONE = "021-55501234";
	/**
	 * TO_* codes tag a login screen started before a target, FROM_* codes tag the target screen
	 * itself, and onActivityResult switches on both kinds.
	 */
	private final static int TO_USER_INFO = 2;
	private final static int TO_MODIFY_PWD = 3;
	private final static int FROM_USER_INFO = 4;
	private final static int FROM_MODIFY_PWD = 5;
	private final static int TO_ISSUE = 6;
	private final static int TO_GESTURE = 7;
	/**
	 * Inflated once and reused when the view is recreated; onDestroyView detaches it from its old
	 * parent so it can be returned again.
	 */
	private View baseView;
	public LinearLayout notice, userInfo, share, about_us, issue, checkVersion,
			guesture_password, modify_password, makeCall;
	private Button login_out_Btn, loginBtn;
	private TextView messageCount, version, hasNewApp, checkText, userName,
			userPhone, gesture_state;
	public LinearLayout userInfoPanel;
	/**
	 * Set only when the server version differs from the installed one; the update row does nothing
	 * while this is null.
	 */
	private Version versionInfo;
	/**
	 * Manager phone. Empty means not fetched yet, which is what lets getExclusivenManagerPhone
	 * request it again.
	 */
	private String phone;
	private MorePageListener morePageListener;
	private UpdateDialog updateDialog;
	private SharePreferenceHelper sp;
	private final static int TO_NOTICE = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity, and the cast fails otherwise; the host receives
		// onLoginOut after logout.
		morePageListener = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = SharePreferenceHelper.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The null check keeps the listeners and the version request from being set up twice when
		// the view is recreated.
		if (baseView == null) {
			baseView = inflater.inflate(R.layout.fragment_more, container,
					false);
			initView();
			initListener();
			checkVersion();
		}
		return baseView;
	}

	/**
	 * 方法描述：初始化组件
	 * 
	 */
	private void initView() {
		notice = (LinearLayout) baseView.findViewById(R.id.more_notice);
		makeCall = (LinearLayout) baseView.findViewById(R.id.more_make_call);
		userInfo = (LinearLayout) baseView.findViewById(R.id.more_user_info);
		share = (LinearLayout) baseView.findViewById(R.id.share_this);
		about_us = (LinearLayout) baseView.findViewById(R.id.about_us);
		guesture_password = (LinearLayout) baseView
				.findViewById(R.id.more_ll_guesture_password);
		modify_password = (LinearLayout) baseView
				.findViewById(R.id.fragment_more_modify_pwd_ll);
		issue = (LinearLayout) baseView.findViewById(R.id.more_issue_panel);
		login_out_Btn = (Button) baseView.findViewById(R.id.login_out);
		messageCount = (TextView) baseView.findViewById(R.id.more_message_count);
		checkVersion = (LinearLayout) baseView.findViewById(R.id.more_update);
		version = (TextView) baseView.findViewById(R.id.more_version);
		hasNewApp = (TextView) baseView.findViewById(R.id.more_new_app);
		checkText = (TextView) baseView.findViewById(R.id.more_update_text);
		loginBtn = (Button) baseView.findViewById(R.id.more_login_btn);
		userInfoPanel = (LinearLayout) baseView
				.findViewById(R.id.more_user_info_panel);
		userName = (TextView) baseView.findViewById(R.id.more_user_name);
		userPhone = (TextView) baseView.findViewById(R.id.more_user_phone);
		gesture_state = (TextView) baseView
				.findViewById(R.id.more_guesture_password_state);
		setActionBarTitle("更多");
	}

	/**
	 * 方法描述：设置事件监听器
	 * 
	 */
	private void initListener() {
		notice.setOnClickListener(this);
		userInfo.setOnClickListener(this);
		share.setOnClickListener(this);
		about_us.setOnClickListener(this);
		login_out_Btn.setOnClickListener(this);
		checkVersion.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		guesture_password.setOnClickListener(this);
		modify_password.setOnClickListener(this);
		issue.setOnClickListener(this);
		makeCall.setOnClickListener(this);
		// Only the logout button is set here; onResume and setUserInfo keep the other
		// login-dependent views in step.
		if (MyApplication.isLogin(getActivity())) {
			login_out_Btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 方法描述：检测版本
	 */
	private void checkVersion() {
		sendRequest(
				new LoanRequest<Version>(getActivity(), HttpUrl.UPDATE.url,
						HttpUrl.UPDATE.method,
						new LoanRequest.LoanListener<Version>() {
							@Override
							public void onResponse(Version ver) {
								// Compares the installed versionName with the server's
								// project_version as strings. If they are equal, it shows the
								// version and drops the row's listener so taps do nothing. If they
								// differ, it shows the new-app mark and keeps the reply for
								// update(). A failed request changes nothing, so the row stays
								// clickable with versionInfo null.
								if (getVersionName().equals(ver.project_version)) {
									version.setText(ver.project_version);
									version.setVisibility(View.VISIBLE);
									checkText.setText("当前版本");
									checkVersion.setOnClickListener(null);
								} else {
									hasNewApp.setVisibility(View.VISIBLE);
									versionInfo = ver;
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						}, Version.class), false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 获取专属客户经理电话
		getExclusivenManagerPhone();
		// 查询当前登录用户信息
		if (MyApplication.isLogin(getActivity())) {
			// When logged in, this fills the account panel and then asks for the unread count. A
			// null reply or a count of 0 hides the badge; any other count, such as 3, is shown as
			// the text "3".
			setUserInfo();
			sendRequest(
					new LoanRequest<Count>(getActivity(),
							HttpUrl.MESSAGE_COUNT.url,
							HttpUrl.MESSAGE_COUNT.method,
							new LoanRequest.LoanListener<Count>() {
								@Override
								public void onResponse(Count noticeCount) {
									if (noticeCount != null
											&& noticeCount.count != 0) {
										messageCount.setText(""
												+ noticeCount.count);
										messageCount.setVisibility(View.VISIBLE);
									} else {
										messageCount.setVisibility(View.GONE);
									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}, Count.class), false);
		} else {
			// When logged out, this hides the badge and account panel and shows the login button;
			// logout relies on this branch when it calls onResume.
			messageCount.setVisibility(View.GONE);
			loginBtn.setVisibility(View.VISIBLE);
			userInfoPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * 方法描述：设置用户信息
	 * 
	 */
	private void setUserInfo() {
		// The panel switches to the logged-in layout first; a stored account without user info
		// then hides the panel again.
		login_out_Btn.setVisibility(View.VISIBLE);
		loginBtn.setVisibility(View.GONE);
		userInfoPanel.setVisibility(View.VISIBLE);
		Account account = MyApplication.getAccount(getActivity());
		if (account != null) {
			// The gesture label reads as on only when the account holds a non-empty gesture
			// password, and no stored account counts as off.
			if (!TextUtils.isEmpty(account.getGesturePwd())) {
				gesture_state.setText("已开启");
			} else {
				gesture_state.setText("未开启");
			}
			if (account.getUserInfo() != null) {
				userName.setText(account.getUserInfo().name);
				String accountStr = account.account;
				// Masks a phone-number account. The prefix length is the length minus the length
				// of substring(3), which is 3, so "12345678901" becomes "123" + "****" + "8901".
				// Other accounts are shown as they are.
				if (Util.isPhoneNumber(accountStr)) {
					userPhone.setText(accountStr.substring(0, accountStr
							.length() - accountStr.substring(3).length())
							+ "****" + accountStr.substring(7));
				} else {
					userPhone.setText(accountStr);
				}
			} else {
				userInfoPanel.setVisibility(View.GONE);
			}
		} else {
			gesture_state.setText("未开启");
		}
	}

	/**
	 * Reply shape of the manager-phone request; only telephone is read.
	 */
	public class ExclusiveManager {
		public String name;
		public String telephone;
	}

	/**
	 * 方法描述：获取专属客户经理电话
	 * 
	 */
	private void getExclusivenManagerPhone() {
		Account account = MyApplication.getAccount(getActivity());
		// Clearing the phone on logout makes the next logged-in resume fetch it again.
		if (account == null) {
			phone = "";
		} else {
			//当前phone未初始化，避免重复请求
			if (TextUtils.isEmpty(phone)) {
				sendRequest(
						new LoanRequest<ExclusiveManager>(getActivity(),
								HttpUrl.MANAGER_PHONE,
								new LoanRequest.LoanListener<ExclusiveManager>() {
									@Override
									public void onResponse(
											ExclusiveManager result) {
										// A reply without a telephone leaves phone empty, and so
										// does a failed request, so the next onResume asks again.
										if (result != null
												&& result.telephone != null) {
											phone = result.telephone;
										}
									}

									@Override
									public void onErrorResponse(
											VolleyError error) {
									}
								}, ExclusiveManager.class), false);
			}

		}
	}

	/**
	 * 方法描述：显示更新对话框
	 */
	private void update() {
		// The dialog is built and given its arguments only on the first call. Later calls reshow
		// the same instance with those first arguments, and setCancelable(false) stops the back
		// key and outside taps from closing it.
		if (updateDialog != null) {
			updateDialog.show(getActivity().getSupportFragmentManager(),
					"updateDialog");
		} else {
			updateDialog = new UpdateDialog();
			Bundle args = new Bundle();
			args.putString("updateContent", versionInfo.descrip);
			args.putString("updateUrl", versionInfo.url);
			args.putString("updateVersion", versionInfo.project_version);
			updateDialog.setArguments(args);
			updateDialog.setCancelable(false);
			updateDialog.show(getActivity().getSupportFragmentManager(),
					"updateDialog");
		}
	}

	private String getVersionName() {
		String versionName = "";
		try {
			// The answer may come after the tab was left, but the kept view still has a context.
			PackageManager packageManager = baseView.getContext().getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(baseView.getContext()
					.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Every row click goes through here. Rows that need an account either open login first
		// through toActivity or test isLogin themselves.
		switch (v.getId()) {
		case R.id.more_login_btn:
			// 转入登录界面
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.more_notice: // 通知
			//未登录，转登录界面再进入通知界面
			toActivity(TO_NOTICE, NoticeListActivity.class);
			break;
		case R.id.more_make_call:// 拨打专属客户经理电话
			// When not logged in, the call uses this number. When logged in, it uses the fetched
			// manager phone, or DEFAULT_PHONE while none has arrived. The call starts only after
			// the user confirms in the dialog.
			String managerPhone = "400-555-0100";

			if (MyApplication.isLogin(getActivity())) {
				if (phone == null || phone.equals("")) {
					managerPhone = DEFAULT_PHONE;
				} else {
					managerPhone = phone;
				}
			}
			final String phoneStr=managerPhone;
			DialogUtils.getCustomConfirm(getActivity(), "拨打号码", phoneStr, "拨打",
					"取消", null, new DialogUtils.YesCallback() {

						@Override
						public void callback() {
							// ACTION_CALL dials at once instead of only opening the dialer.
							Intent intent = new Intent("android.intent.action.CALL",
									Uri.parse("tel:" + phoneStr));
							startActivity(intent);
						}
					});
			break;
		case R.id.more_user_info:
			toActivityForResult(TO_USER_INFO, UserInfoActivity.class,
					FROM_USER_INFO);
			break;
		case R.id.fragment_more_modify_pwd_ll:// 修改密码
			// There are three cases. Not logged in opens login with TO_MODIFY_PWD, and
			// onActivityResult then goes on to the password screen. A third-party account gets a
			// message. Otherwise the password screen opens with the account id as the "id" extra
			// it needs.
			if (!MyApplication.isLogin(getActivity())) {
				Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(loginIntent, TO_MODIFY_PWD);
				return;
			} else if(MyApplication.getAccount(getActivity()).isThirdAccount()){
				showToast("第三方账号无法修改密码");
			} else {
				Intent intent2 = new Intent(getActivity(),
						ModifyPassWordActivity.class);
				intent2.putExtra("id",
						((MyApplication) getActivity().getApplication())
								.getAccount().id);
				startActivityForResult(intent2, FROM_MODIFY_PWD);
			}
			break;
		case R.id.more_ll_guesture_password:// 修改手势密码
			toActivity(TO_GESTURE, GuestureManagerActivity.class);
			break;
		case R.id.share_this:// 分享
			ShareUtil.getInstance(getActivity()).showShare();
			break;
		case R.id.more_issue_panel:// 常见问题
			toActivity(TO_ISSUE, IssueActivity.class);
			break;
		case R.id.more_update:// 版本检查
			// Acts only after checkVersion has found a different server version.
			if (versionInfo != null)
				update();
			break;
		case R.id.about_us:// 关于我们
				startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		case R.id.login_out:// 退出登录
			// The local session is cleared before the logout request is sent, and the request's
			// outcome is ignored, so the app ends up logged out even if the server call fails.
			gesture_state.setText("未开启");
			MyApplication.quitLogin(getActivity());
			sendRequest(new LoanRequest<Object>(getActivity(),
					HttpUrl.LOGIN_OUT, new LoanRequest.LoanListener<Object>() {

						@Override
						public void onResponse(Object response) {
							
						}

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}, Object.class));
			// Hides the logout button; the onResume call below switches the rest of the page to
			// the logged-out layout.
			v.setVisibility(View.GONE);
			showToast("退出成功");
			// 登出后，通知主页
			if (morePageListener != null) {
				morePageListener.onLoginOut();
			}
			//回复到登出，登录前状态
			onResume();
			break;
		}
	}

	/**
	 * 方法描述：未登录，转登录界面再进入指定界面
	 * 
	 */
	private void toActivity(int requestCode, Class<?> clazz) {
		// If not logged in, this opens login with requestCode, and onActivityResult opens clazz
		// once login returns RESULT_OK. If logged in, it opens clazz directly and expects no
		// result.
		if (!MyApplication.isLogin(getActivity())) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, requestCode);
		} else {
			Intent intent = new Intent(getActivity(), clazz);
			startActivity(intent);
		}
	}
	
	/**
	 * 方法描述：未登录，转登录界面再进入指定界面
	 * 
	 */
	private void toActivityForResult(int requestCode, Class<?> clazz,int reqCode) {
		// Works like toActivity, except that the logged-in path also waits for a result under
		// reqCode, so a return from clazz lands in onActivityResult.
		if (!MyApplication.isLogin(getActivity())) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, requestCode);
		} else {
			Intent intent = new Intent(getActivity(), clazz);
			startActivityForResult(intent, reqCode);
		}
	}

	/**
	 * 分享
	 */
	private void showShare() {
		// Fills a one-key share with a title, text, the site links and a local copy of the share
		// image, then shows it from the current activity.
		ShareSDK.initSDK(this.getActivity());
		OnekeyShare oks = new OnekeyShare();
		// 关闭SSO授权
		oks.disableSSOWhenAuthorize();
		// 标题
		oks.setTitle(getString(R.string.share));
		// 标题的网络链接
		oks.setTitleUrl("http://www.lender.example");
		// 分享文本
		oks.setText(getString(R.string.share_text));
		// 分享图片的本地路径
		oks.setImagePath(getShareImagePath());
		// 分享链接
		oks.setUrl("http://www.lender.example");
		// 分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl("http://www.lender.example");
		// 是否直接分享
		oks.setSilent(true);
		// 啟動分享GUI
		oks.show(getActivity());
	}

	/**
	 * 获取分享图片存储地址
	 * 
	 * @return
	 */
	private String getShareImagePath() {
		// The image is copied out of the app resources only when no path is stored or the file at
		// that path is gone. The new name is built from the files-directory path and the current
		// time in milliseconds, and the path is saved back to preferences on every call.
		String imagePath=sp.getString("shareImagePath", "");
		if(imagePath.equals("") || !new File(imagePath).exists()){
			imagePath = getActivity().getApplicationContext()
					.getFilesDir().getAbsolutePath()
					+ System.currentTimeMillis() + ".png";
			try {
				BufferedOutputStream bufEcrivain = new BufferedOutputStream(
						new FileOutputStream(new File(imagePath)));// 获取文件输出
				BufferedInputStream imageReader = new BufferedInputStream(
						getResources().openRawResource(R.drawable.share_image));// 获取文件输入
				// Copies in 20480-byte chunks; read returns -1 at the end of the stream, which
				// ends the loop.
				byte[] buff = new byte[20480];
				int len;
				while ((len = imageReader.read(buff)) > 0) {
					// 将内容一点一点输出
					bufEcrivain.write(buff, 0, len);
				}
				bufEcrivain.flush();
				bufEcrivain.close();
				imageReader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		sp.put("shareImagePath", imagePath);
		return imagePath;
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results act, so a cancelled login or edit leaves the page as it is.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			//通知
			case TO_NOTICE:
				startActivity(new Intent(getActivity(),NoticeListActivity.class));
				break;
			//登录转用户信息
			case TO_USER_INFO:
				startActivity(new Intent(getActivity(),UserInfoActivity.class));
				break;
			//登录转修改密码
			case TO_MODIFY_PWD:
				Intent intent = new Intent(getActivity(),
						ModifyPassWordActivity.class);
				intent.putExtra("id",
						((MyApplication) getActivity().getApplication())
								.getAccount().id);
				startActivityForResult(intent,FROM_MODIFY_PWD);
				break;
			//修改完用户信息，
			case FROM_USER_INFO:
				// 获取修改用户信息
				setUserInfo();
				break;
			//修改密码后，重新登录
			case FROM_MODIFY_PWD:
				// After a password change, this runs the logout branch of onClick, which
				// performClick invokes even though the button is hidden, and then opens login so
				// the user signs in with the new password.
				login_out_Btn.performClick();
				loginBtn.performClick();
				break;
			//常见问题
			case TO_ISSUE:
				startActivity(new Intent(getActivity(),IssueActivity.class));
				break;
			case TO_GESTURE:
				Intent intent2 = new Intent(getActivity(),
						GuestureManagerActivity.class);
				startActivity(intent2);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 方法描述：清除已完成或失败的下载任务
	 */
	@SuppressWarnings("unused")
	private void clearDownLoadApk() {
		// Runs on a new thread and removes every failed download, then every successful one, using
		// one status per query.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int[] delete = { DownloadManager.STATUS_FAILED,
						DownloadManager.STATUS_SUCCESSFUL };
				DownloadManager.Query query = new DownloadManager.Query();
				for (int i = 0; i < delete.length; i++) {
					// The same Query object is reused, so each pass replaces the previous status
					// filter.
					query.setFilterByStatus(delete[i]);
					DownloadManager manager = (DownloadManager) getActivity()
							.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor cursor = manager.query(query);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								int idColumn = cursor
										.getColumnIndex(DownloadManager.COLUMN_ID);
								long id = cursor.getLong(idColumn);
								manager.remove(id);
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
				}
			}
		}).start();
	}

	@Override
	public void onDestroyView() {
		((ViewGroup) baseView.getParent()).removeView(baseView);
		super.onDestroyView();
	}

	/**
	 * 主页Activity监听
	 * 
	 */
	public interface MorePageListener {
		void onLoginOut();
	}
}
