// Stand-in for the swipe-layout library: the last child is the surface, the children before it are the menu, shown at the right edge while open; a left swipe opens, a right swipe closes, a tap clicks the list row.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
	private static final int SLOP = 40;
	private float mDownX;

	public SwipeLayout(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		show(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > SLOP;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > SLOP) {
				show(dx < 0);
			} else {
				clickRow();
			}
		}
		return true;
	}

	/**
	 * Snaps shut at once; the library's close() animates by default.
	 */
	public void close() { show(false); }

	private void show(boolean open) {
		int n = getChildCount(), menuWidth = 0;
		for (int i = 0; i < n - 1; i++) {
			View menu = getChildAt(i);
			menu.setVisibility(open ? VISIBLE : INVISIBLE);
			menu.setTranslationX(open ? getWidth() - menu.getRight() : 0);
			menuWidth = Math.max(menuWidth, menu.getWidth());
		}
		if (n > 0) {
			getChildAt(n - 1).setTranslationX(open ? -menuWidth : 0);
		}
	}

	/** This view takes the row's touches, so a tap is handed on as the list's item click. */
	private void clickRow() {
		View row = this;
		ViewParent p = getParent();
		while (p instanceof View && !(p instanceof AdapterView)) {
			row = (View) p;
			p = p.getParent();
		}
		if (!(p instanceof AdapterView)) {
			performClick();
			return;
		}
		AdapterView<?> list = (AdapterView<?>) p;
		int position = list.getPositionForView(row);
		if (position != AdapterView.INVALID_POSITION) {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
	}
}
