package com.android.ctcf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of ContactItemInterface rows. In search mode the fast-scroll index is off, since the
 * filtered rows are not grouped by initial.
 */
public class ContactListViewImpl extends ListView {

	private boolean fastScroll;

	public ContactListViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// The requested setting is remembered so that leaving search mode restores it.
		fastScroll = enabled;
		super.setFastScrollEnabled(enabled);
	}

	public void setInSearchMode(boolean inSearchMode) {
		// Calls super directly, so search mode leaves the remembered value untouched.
		super.setFastScrollEnabled(fastScroll && !inSearchMode);
	}
}
