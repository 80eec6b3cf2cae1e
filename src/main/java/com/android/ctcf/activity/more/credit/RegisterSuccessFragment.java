package com.android.ctcf.activity.more.credit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.ctcf.R;

/**
 * Last step of the credit-centre registration: tells that it succeeded.
 */
public class RegisterSuccessFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_register_success, container, false);
	}
}
