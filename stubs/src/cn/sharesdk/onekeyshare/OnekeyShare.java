// Stand-in for ShareSDK's one-key share: show() hands the text and link to Android's share sheet (an ACTION_SEND chooser).
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String mTitle, mText, mUrl;

	public void disableSSOWhenAuthorize() {}

	public void setTitle(String title) { mTitle = title; }

	public void setTitleUrl(String titleUrl) {}

	public void setText(String text) { mText = text; }

	/** The share sheet gets text only; the image is not handed on. */
	public void setImagePath(String imagePath) {}

	public void setUrl(String url) { mUrl = url; }

	public void setSite(String site) {}

	public void setSiteUrl(String siteUrl) {}

	/** The chooser always shows: the user picks where to share. */
	public void setSilent(boolean silent) {}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		if (mTitle != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		}
		String text = mText == null ? "" : mText;
		send.putExtra(Intent.EXTRA_TEXT, mUrl == null ? text : text + " " + mUrl);
		Intent chooser = Intent.createChooser(send, mTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
