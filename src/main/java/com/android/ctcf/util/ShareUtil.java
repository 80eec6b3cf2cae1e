/*
 * Builds a ShareSDK one-key share with a fixed title, text, link, site and a local image file. The
 * image is copied from a drawable resource into the app's files directory when it is needed. Its
 * path is then remembered through SharePreferenceHelper under "shareImagePath", so later shares
 * reuse the file. Each getInstance call returns a new object.
 */
package com.android.ctcf.util;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.ctcf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shares the app's text, link and image through ShareSDK's one-key share.
 */
public class ShareUtil {

	private final Context context;

	private ShareUtil(Context context) {
		this.context = context;
	}

	public static ShareUtil getInstance(Context context) {
		return new ShareUtil(context);
	}

	public void showShare() {
		// The SDK is initialised on every show, before the OnekeyShare is built.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(context.getString(R.string.share));
		oks.setTitleUrl("http://www.lender.example");
		oks.setText(context.getString(R.string.share_text));
		oks.setImagePath(getShareImagePath());
		oks.setUrl("http://www.lender.example");
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://www.lender.example");
		oks.setSilent(true);
		oks.show(context);
	}

	/** Copies the share image out of the resources once; the path is kept in preferences. */
	private String getShareImagePath() {
		SharePreferenceHelper sp = SharePreferenceHelper.getInstance(context);
		String imagePath = sp.getString("shareImagePath", "");
		// The copy is made again when no path is stored or when the stored file no longer exists.
		if (imagePath.equals("") || !new File(imagePath).exists()) {
			imagePath = new File(context.getFilesDir(), "share_image.png").getAbsolutePath();
			try {
				InputStream in = context.getResources().openRawResource(R.drawable.share_image);
				OutputStream out = new FileOutputStream(imagePath);
				// Copies in 20480-byte chunks; read returns -1 at the end of the stream, which
				// ends the loop.
				byte[] buff = new byte[20480];
				int len;
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The path is saved after the copy attempt, so later calls skip the copy while that
			// file exists.
			sp.put("shareImagePath", imagePath);
		}
		return imagePath;
	}
}
