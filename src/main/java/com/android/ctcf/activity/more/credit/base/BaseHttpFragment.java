/*
 * Lets credit fragments send requests and show toasts by delegating to their host, which must be a
 * BaseHttpActivity.
 */
package com.android.ctcf.activity.more.credit.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.ctcf.activity.more.credit.http.CreditRequest;

public class BaseHttpFragment extends Fragment {
	protected BaseHttpActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Until this runs the field is null, so the delegating methods below must only be called
		// after attach.
		this.activity = (BaseHttpActivity) activity;
	}

	public <T> void sendRequest(CreditRequest<T> request, boolean showDialog) {
		activity.sendRequest(request, showDialog, null);
	}

	public <T> void sendRequest(CreditRequest<T> request, boolean showDialog,
			String dioalogMsg) {
		activity.sendRequest(request, showDialog, dioalogMsg);
	}

	public void showToast(String msg) {
		activity.showToast(msg);
	}
}
