/*
 * Shows one message digest passed in the intent extra "MessageDigest": a title chosen by its type
 * and four counts.
 */
package com.android.ctcf.activity.more.credit;

import android.os.Bundle;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;
import com.android.ctcf.activity.more.credit.bean.Report;

public class RecordActivity extends BaseHttpActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_record);
		findViews();
	}

	private void findViews() {
		// Expects the extra that the detail screen puts; the type picks the title, and unknown
		// types leave it unchanged.
		Report.MessageDigest digest = (Report.MessageDigest) getIntent().getSerializableExtra("MessageDigest");
		switch (digest.type) {
		case 1:
			setActionBarTitle("信用卡交易记录");
			break;
		case 2:
			setActionBarTitle("房产交易记录");
			break;
		case 3:
			setActionBarTitle("其他交易记录");
			break;

		default:
			break;
		}
		TextView tv0,tv1,tv2,tv3;
		tv0 = (TextView) findViewById(R.id.tv0);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		
		// Appending "" turns each int into a String, so setText takes text instead of treating the
		// number as a resource id.
		tv0.setText(digest.overdueNumber+"");
		tv1.setText(digest.over90daysOverdueNumber+"");
		tv2.setText(digest.notSettleNumber+"");
		tv3.setText(digest.guaranteesnumber+"");
	}
}
