/*
 * Shows one notice's text by reading the string passed under NOTICE_CONTENT in the launching
 * intent into the detail view, after inflating the layout and setting the action bar title.
 */
package com.android.ctcf.activity.notice;

import android.os.Bundle;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;

public class NoticeDetailActivity extends BaseActivity {
	public static final String NOTICE_CONTENT = "noticeContent";

	private String noticeContent;

	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail);
		initView();
	}

	private void initView() {
		setActionBarTitle("消息详情");
		content = (TextView) findViewById(R.id.notice_detail_content);
		// getStringExtra gives null when the caller did not put this extra.
		noticeContent = getIntent().getStringExtra(NOTICE_CONTENT);
		content.setText(noticeContent);
	}
}
