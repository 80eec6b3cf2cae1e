/*
 * Shows a centered confirm dialog built with CustomDialog.Builder. Each button dismisses the
 * dialog and then runs an optional callback: the positive button runs YesCallback and the negative
 * one runs BackCallback.
 */
package com.android.ctcf.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

import com.android.ctcf.R;

public class DialogUtils {

	public static void getCustomConfirm(Context context, String title, String message, YesCallback yesCallback) {
		// 弹出对话框
		getCustomConfirm(context, title, message, null, null, null, yesCallback);
	}

	public static void getCustomConfirm(Context context, String title, String message,
			String ytext, String ntext, final BackCallback backCallback, final YesCallback yesCallback) {
		// 弹出对话框
		CustomDialog.Builder customBuilder = new CustomDialog
				.Builder(context);
		customBuilder.setMessage(message).setTitle(title).setPositiveButton(
				ytext == null ? context.getResources().getString(R.string.shipping_ok):ytext, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(yesCallback != null) {
							yesCallback.callback();
						}
					}
				}).setNegativeButton(
						ntext == null ? context.getResources().getString(R.string.shipping_cancel):ntext,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(backCallback != null) {
							backCallback.callback();
						}
					}
				});
		CustomDialog customDialog = customBuilder.create();
		customDialog.getWindow().setGravity(Gravity.CENTER);
		// Touching outside does not close it, so the user must press a button to dismiss it.
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.show();
	}
	
	public interface YesCallback {
		void callback();
	}
	
	public interface BackCallback {
		void callback();
	}
	
}
