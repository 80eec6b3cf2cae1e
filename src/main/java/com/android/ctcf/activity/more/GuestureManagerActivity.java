/*
 * Lets a logged-in user turn the gesture password on or off and start changing it. onResume copies
 * the account's stored gesture into the switch. Toggling the switch on opens the set screen.
 * Toggling it off opens the verify screen with the close type under request 100, and the modify
 * row opens it with the modify type under request 200. onActivityResult then corrects the switch
 * or, after a verified modify, opens the set screen. The listener is detached around each
 * programmatic setChecked, so only user toggles start screens.
 */
package com.android.ctcf.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.view.SwitchButton;

/**
 * 手势密码管理
 * 
 */
public class GuestureManagerActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	private Account account;
	private SwitchButton switchBtn;
	private LinearLayout gesture_modify_ll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guesture_manager);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("手势密码");
		switchBtn = (SwitchButton) findViewById(R.id.guesture_manager_switchbutton);
		gesture_modify_ll = (LinearLayout) findViewById(R.id.guesture_manager_modify);
		gesture_modify_ll.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Detached first so the setChecked calls below don't fire onCheckedChanged and launch the
		// set or close screens by themselves.
		switchBtn.setOnCheckedChangeListener(null);
		account = ((MyApplication) getApplication()).getAccount();
		if (account != null) {
			// A null or empty gesture counts as off; with no account the switch keeps whatever
			// state it had.
			if (TextUtils.isEmpty(account.getGesturePwd())) {
				switchBtn.setChecked(false);
			} else {
				switchBtn.setChecked(true);
			}
		}
		switchBtn.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guesture_manager_modify:
			if (!MyApplication.isLogin(this)) {
				showToast("请重新登录");
				finish();
				return;
			}
			// Modify is allowed only when the switch reads on; the switch state is checked here
			// rather than the account.
			if (switchBtn.isChecked()) {
				Intent intent = new Intent(this,GuesturePasswordActivity.class);
				intent.putExtra("type", GuesturePasswordActivity.TYPE_MODIFY);
				startActivityForResult(intent, 200);
			} else {
				showToast("未设置手势密码");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 100 is the close flow from onCheckedChanged; RESULT_OK means the gesture was
			// verified and cleared, so the switch is held off without retriggering the listener.
			if (requestCode == 100) {//关闭成功
				switchBtn.setOnCheckedChangeListener(null);
				switchBtn.setChecked(false);
				switchBtn.setOnCheckedChangeListener(this);
			} else if(requestCode==200){//修改密码
				Intent intent = new Intent(this,GuesturePasswordSetActivity.class);
				startActivity(intent);
			}
		} else if (resultCode == RESULT_CANCELED && requestCode == 100) {//取消关闭
			switchBtn.setOnCheckedChangeListener(null);
			switchBtn.setChecked(true);
			switchBtn.setOnCheckedChangeListener(this);
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning on goes straight to the set screen with no result expected; turning off needs
		// the current gesture verified first, which is handled under request 100.
		if (isChecked) {
			// 设置手势密码
			Intent intent = new Intent(this,GuesturePasswordSetActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this,GuesturePasswordActivity.class);
			intent.putExtra("type", GuesturePasswordActivity.TYPE_CLOSE);
			startActivityForResult(intent, 100);
		}
	}

}
