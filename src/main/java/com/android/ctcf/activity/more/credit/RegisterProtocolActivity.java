/*
 * Displays the registration agreement from its layout, titled accordingly, with no further
 * behavior.
 */
package com.android.ctcf.activity.more.credit;

import android.os.Bundle;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;

public class RegisterProtocolActivity extends BaseHttpActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_register_protocol);
		setActionBarTitle("注册协议");
	}
}
