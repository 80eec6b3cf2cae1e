// Stand-in for appcompat-v7's ActionBarActivity: a support-v4 FragmentActivity over the platform action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar mSupportActionBar;

	/** The platform action bar, wrapped; null when the window has none. */
	public ActionBar getSupportActionBar() {
		if (mSupportActionBar == null && getActionBar() != null) {
			mSupportActionBar = new ActionBar(getActionBar());
		}
		return mSupportActionBar;
	}
}
