package com.android.ctcf.activity.more.credit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.ctcf.R;

/**
 * Last step of the credit-centre registration: tells that it succeeded; the button goes back to
 * the credit login.
 */
public class RegisterSuccessFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ui_register_success, container, false);
		view.findViewById(R.id.ui_register_success_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return view;
	}
}
