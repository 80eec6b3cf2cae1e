package com.android.ctcf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.android.ctcf.R;

/**
 * Busy indicator with a message, shown while requests run.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.ui_loading_dialog);
	}

	public void setLoadingMessage(String message) {
		((TextView) findViewById(R.id.ui_loading_dialog_message)).setText(message);
	}
}
