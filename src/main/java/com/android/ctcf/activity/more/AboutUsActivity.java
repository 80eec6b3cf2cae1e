package com.android.ctcf.activity.more;

import android.os.Bundle;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;

/**
 * Company description.
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_about_us);
		setActionBarTitle("关于我们");
	}
}
