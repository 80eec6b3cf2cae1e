/*
 * Sends a user who opens a push notification to the notice list when logged in. Otherwise it opens
 * the login screen, with an extra naming the notice list as the screen to reach next. Other
 * actions are ignored.
 */
package com.android.ctcf.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.ctcf.MyApplication;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.notice.NoticeListActivity;

public class JpushBroadcastReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			if(MyApplication.isLogin(context)) {
				Intent i = new Intent(context,NoticeListActivity.class);
				// A receiver's context is not an activity, so the started activity needs a new
				// task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else {
				Intent i = new Intent(context,LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("to_activity", LoginActivity.TO_ACTIVITY_NOTIC);
				context.startActivity(i);
			}
		}

	}

}
