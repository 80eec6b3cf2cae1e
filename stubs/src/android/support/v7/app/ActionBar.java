// Stand-in for appcompat-v7's ActionBar: forwards to the platform action bar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Passes each call on to the platform action bar that the activity wraps, instead of appcompat's
 * own bar.
 */
public class ActionBar {
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height) { super(width, height); }
	}

	private final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) { mBar = bar; }

	public void setBackgroundDrawable(Drawable d) { mBar.setBackgroundDrawable(d); }

	public void setCustomView(View view, LayoutParams layoutParams) { mBar.setCustomView(view, layoutParams); }

	public void setDisplayShowCustomEnabled(boolean showCustom) { mBar.setDisplayShowCustomEnabled(showCustom); }
}
