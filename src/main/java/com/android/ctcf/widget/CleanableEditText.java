/*
 * Shows a clear mark as the right compound drawable of an EditText, only while the field has focus
 * and holds text. updateMark runs after every text change, on each focus change and once at
 * construction to keep that rule. A touch lift over the right padding area, where the mark sits,
 * empties the field.
 */
package com.android.ctcf.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that shows a clear mark at its right end while focused and not empty; tapping the mark
 * empties the field.
 */
public class CleanableEditText extends EditText {

	private final Drawable clearMark;

	public CleanableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearMark = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int s = (int) getTextSize();
		// The mark is a square the size of the text, in pixels; setCompoundDrawables needs the
		// bounds set.
		clearMark.setBounds(0, 0, s, s);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateMark();
			}
		});
		updateMark();
	}

	private void updateMark() {
		Drawable[] d = getCompoundDrawables();
		// The left, top and bottom drawables are passed through unchanged, so only the right slot
		// is changed.
		setCompoundDrawables(d[0], d[1], isFocused() && length() > 0 ? clearMark : null, d[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateMark();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is everything right of the width minus the total right padding, which
		// includes the mark. Clearing the text fires afterTextChanged, which then hides the mark.
		// The event is consumed here and not passed to the EditText.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
