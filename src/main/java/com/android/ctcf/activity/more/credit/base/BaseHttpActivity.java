/*
 * Adds the token and systemID headers to each credit request before passing it, with the dialog
 * flag and message, to sendVolleyRequest.
 */
package com.android.ctcf.activity.more.credit.base;

import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.more.credit.http.CreditRequest;

public class BaseHttpActivity extends BaseActivity {

	public <T> void sendRequest(CreditRequest<T> request, boolean showDialog) {
		// Passes a null dialog message.
		sendRequest(request, showDialog, null);
	}

	public <T> void sendRequest(CreditRequest<T> request, boolean showDialog,
			String dioalogMsg) {
		request.header.put("token", "YOUR_CREDIT_API_TOKEN");
		request.header.put("systemID", "1");
		sendVolleyRequest(request, showDialog, dioalogMsg);
	}
}
