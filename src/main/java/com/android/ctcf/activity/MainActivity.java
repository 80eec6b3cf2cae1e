/*
 * Hosts a four-tab bottom menu and swaps one fragment per tab into R.id.container. Each fragment
 * is created on first use, and the cached instance is reused afterwards. curMenu and
 * refreshMenuUIState keep the selected button, the action-bar title and the guard against
 * re-tapping the current tab in agreement. The loan tab needs a login: without one, onClick starts
 * LoginActivity, and onActivityResult opens a new MyLoanFragment on RESULT_OK. A receiver
 * registered in onCreate and unregistered in onDestroy opens the gesture password screen when the
 * Home key closes system dialogs. Back must be pressed twice within two seconds to leave.
 */
package com.android.ctcf.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.more.GuesturePasswordActivity;
import com.android.ctcf.activity.more.MoreFragment;
import com.android.ctcf.activity.my_loan.MyLoanFragment;
import com.android.ctcf.activity.promotion.PromotionListFragment;

public class MainActivity extends BaseActivity implements View.OnClickListener, MoreFragment.MorePageListener {
	public static final String FRAGMENT = "fragment";
	/** 菜单按钮 */
	private Button[] menus;
	/** 当前页 */
	private int curMenu = 0;
	/** 菜单按钮ID */
	public static final int MENU_HOME = 0;
	/**
	 * These indices address both menus and titles, in the same order as the button ids in
	 * findViews.
	 */
	public static final int MENU_ACTIVE = 1;
	public static final int MENU_LOAN = 2;
	public static final int MENU_MORE = 3;
	/** 首页view */
	private MainFragment mainFragment;
	/** 我的贷款页面 */
	private MyLoanFragment myLoanFragment;
	/** 更多页面 */
	private MoreFragment moreFragment;

	private PromotionListFragment promFragment;

	/**
	 * Request codes that onActivityResult tells apart.
	 */
	private final int REQUEST_LOGIN = 0x01;
	private final int REQUEST_TO_PROM = 0x02;
	/**
	 * Time in milliseconds of the last back press that only showed the toast.
	 */
	private long previousTime;

	/**
	 * Indexed by curMenu, so the order must match the MENU_ constants.
	 */
	private String[] titles = { "中腾信", "精彩活动", "我的贷款", "更多" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The home fragment is added at start with tag "0", matching curMenu's initial value of
		// MENU_HOME.
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, mainFragment = new MainFragment(),
						String.valueOf(MENU_HOME)).commit();
		findViews();
		IntentFilter s_intentFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(receiver, s_intentFilter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// The FRAGMENT extra must be one of the MENU_ values, since it indexes menus.
			// performClick runs onClick, so a tab that is already current is left as it is. For
			// MENU_MORE, the More page's notice view is then clicked as well.
			int fragmentIndex = intent.getIntExtra(FRAGMENT, MENU_HOME);
			menus[fragmentIndex].performClick();
			if (fragmentIndex == MENU_MORE) {
				Fragment mf = getSupportFragmentManager().findFragmentById(
						R.id.container);
				if (mf != null && mf instanceof MoreFragment) {
					((MoreFragment) mf).notice.performClick();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the loan tab keeps the action-bar menu image; every other tab hides it whenever the
		// screen resumes.
		switch (curMenu) {
		case MENU_HOME:
			hideActionBarMenuImage();
			setActionBarTitle(titles[curMenu]);
			break;
		case MENU_ACTIVE:
			hideActionBarMenuImage();
			setActionBarTitle(titles[curMenu]);
			break;
		case MENU_LOAN:
			setActionBarTitle(titles[curMenu]);
			break;
		case MENU_MORE:
			hideActionBarMenuImage();
			setActionBarTitle(titles[curMenu]);
			break;
		}
	}

	private void findViews() {
		setActionBarTitle(titles[curMenu]);
		mActionBar.removeBack();
		int[] ids = new int[] { R.id.main_menu_home, R.id.main_menu_active,
				R.id.main_menu_loan, R.id.main_menu_more };
		menus = new Button[ids.length];
		for (int i = 0; i < ids.length; i++) {
			menus[i] = (Button) findViewById(ids[i]);
			menus[i].setOnClickListener(this);
		}
		// curMenu starts at MENU_HOME, so the home button begins selected.
		menus[curMenu].setSelected(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_menu_home:
			if (curMenu != MENU_HOME) {
				refreshMenuUIState(curMenu, MENU_HOME);
				if (mainFragment == null) {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.container, mainFragment = new MainFragment(),
									String.valueOf(MENU_HOME)).commit();
				} else {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.container, mainFragment).commit();
				}
				hideActionBarMenuImage();
			}
			break;
		case R.id.main_menu_active:
			if (curMenu != MENU_ACTIVE) {
				refreshMenuUIState(curMenu, MENU_ACTIVE);
				hideActionBarMenuImage();
				if (promFragment == null) {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.container, promFragment = new PromotionListFragment(),
									String.valueOf(MENU_ACTIVE)).commit();
				} else {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.container, promFragment).commit();
				}
			}
			break;
		case R.id.main_menu_loan:
			if (curMenu != MENU_LOAN) {
				// While logged out, the tab does not change here; onActivityResult switches it
				// once login returns RESULT_OK.
				if (!MyApplication.isLogin(this)) {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				} else {
					refreshMenuUIState(curMenu, MENU_LOAN);
					if (myLoanFragment == null) {
						getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, myLoanFragment = new MyLoanFragment(),
										String.valueOf(MENU_LOAN)).commit();
					} else {
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.container, myLoanFragment)
								.commit();
					}
				}
				// Broadcast tag 5 is sent on every tap of a non-current loan tab, whether logged
				// in or not.
				Intent intent = new Intent("com.android.ctcf.catch");
				intent.putExtra("tag", 5);
				sendBroadcast(intent);
			}
			break;
		case R.id.main_menu_more:
			if (curMenu != MENU_MORE) {
				refreshMenuUIState(curMenu, MENU_MORE);
				hideActionBarMenuImage();
				if (moreFragment == null) {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.container, moreFragment = new MoreFragment(),
									String.valueOf(MENU_MORE)).commit();
				} else {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.container, moreFragment).commit();
				}
			}
			break;
		}
	}

	private void refreshMenuUIState(int previousMenu, int curMenu) {
		// This is the only writer of curMenu, so every tab change must pass through it to keep the
		// re-tap guard, the title and the selected button agreeing.
		menus[previousMenu].setSelected(false);
		menus[curMenu].setSelected(true);
		this.curMenu = curMenu;
		setActionBarTitle(titles[curMenu]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_LOGIN:
				// A fresh MyLoanFragment replaces any cached one here.
				refreshMenuUIState(curMenu, MENU_LOAN);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, myLoanFragment = new MyLoanFragment(), String.valueOf(MENU_LOAN))
						.commit();
				break;
			case REQUEST_TO_PROM:
				refreshMenuUIState(curMenu, MENU_ACTIVE);
				// Reuses the cached list fragment when present; otherwise a new one is added
				// without a tag.
				if (promFragment != null) {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.container, promFragment).commit();
				} else {
					getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.container, promFragment = new PromotionListFragment())
							.commit();
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms stores the time and shows the toast. A press at 11500 ms
		// (1500 < 2000) exits, while one at 12500 ms shows the toast again and restarts the
		// window.
		if (System.currentTimeMillis() - previousTime < 2000) {
			super.onBackPressed();
		} else {
			previousTime = System.currentTimeMillis();
			showToast("再按一次退出");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Built with the activity so that onCreate can register it.
	 */
	BroadcastReceiver receiver = new HomeBroadcastRecevier();

	/**
	 * 广播接收者<br>
	 * 监听Home键，跳转到手势密码界面
	 */
	class HomeBroadcastRecevier extends BroadcastReceiver {

		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {

					// Only the "homekey" reason opens the gesture password screen; other reasons
					// and a missing reason do nothing.
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						GuesturePasswordActivity.open(context);
					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
					}
				}
			}
		}
	}

	@Override
	public void onLoginOut() {
		// Dropping the cached fragment makes the next loan tab tap create a new MyLoanFragment.
		myLoanFragment = null;
	}
}
