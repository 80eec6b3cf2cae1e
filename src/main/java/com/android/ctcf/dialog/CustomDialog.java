package com.android.ctcf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.android.ctcf.R;

/**
 * Dialog with a title, a message and up to two buttons; a button without a listener just
 * dismisses the dialog. Built through Builder.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.ui_custom_dialog);
	}

	public static class Builder {
		private Context context;
		private String title, message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			show(dialog, R.id.ui_custom_dialog_title, title, null, 0);
			show(dialog, R.id.ui_custom_dialog_message, message, null, 0);
			show(dialog, R.id.ui_custom_dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			show(dialog, R.id.ui_custom_dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/** Shows text in the view, or hides the view when there is none; a button calls its listener. */
		private void show(final CustomDialog dialog, int id, String text, final DialogInterface.OnClickListener listener, final int which) {
			TextView tv = (TextView) dialog.findViewById(id);
			tv.setText(text);
			tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
			if (which != 0) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
}
