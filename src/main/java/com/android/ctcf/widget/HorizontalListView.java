/*
 * Shows one child per adapter item, laid out left to right and shifted by a scroll offset. A
 * data-set change or a new adapter marks the children dirty. The next measure pass then discards
 * them and rebuilds all of them from the adapter. Layout places the children and computes
 * maxOffset. The GestureDetector, fed from dispatchTouchEvent, keeps the offset within
 * 0..maxOffset, requests layout and maps a tap to the child under it.
 */
package com.android.ctcf.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays its adapter's rows side by side, scrolls them with a horizontal drag and reports a tap on a
 * row through OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * offset is the number of pixels scrolled left. maxOffset is the children's total width minus
	 * the inner width, recomputed on each layout.
	 */
	private int offset, maxOffset;
	/**
	 * Starts true so that the first measure builds the children.
	 */
	private boolean dirty = true;
	private final GestureDetector detector;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dirty = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report scroll and tap for this
				// gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Once a drag starts, the parent is told not to intercept, so an enclosing
				// scroller does not take the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				// Positive dx means the finger moved left, so the offset grows. For example,
				// offset 100 and dx 30 with maxOffset 120 give 130, clamped to 120.
				offset = Math.max(0, Math.min(maxOffset, offset + (int) dx));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children are added in adapter order, so child index i is also the adapter
				// position; only the x coordinate is tested.
				for (int i = 0; i < getChildCount(); i++) {
					View v = getChildAt(i);
					if (e.getX() >= v.getLeft() && e.getX() < v.getRight()) {
						performItemClick(v, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts at the left edge and is rebuilt at the next measure.
		offset = 0;
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (dirty) {
			dirty = false;
			removeAllViewsInLayout();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// getView gets a null convertView, so every item view is created afresh on each
				// rebuild.
				View v = adapter.getView(i, null, this);
				LayoutParams lp = v.getLayoutParams();
				addViewInLayout(v, -1, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		int pad = getPaddingTop() + getPaddingBottom(), h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			int w = v.getLayoutParams().width;
			// A fixed width is measured exactly. WRAP_CONTENT or MATCH_PARENT, both negative, lets
			// the child take its own width without limit.
			v.measure(w >= 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightSpec, pad, v.getLayoutParams().height));
			h = Math.max(h, v.getMeasuredHeight());
		}
		// The width is what the parent offers, and the height is the tallest child plus the
		// vertical padding.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h + pad, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft() - offset, total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.layout(left, getPaddingTop(), left + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
			left += v.getMeasuredWidth();
			total += v.getMeasuredWidth();
		}
		// For example, children totalling 900 px in a view 400 wide with no padding give 500.
		// Content narrower than the view gives 0, so the row cannot scroll.
		maxOffset = Math.max(0, total - (r - l - getPaddingLeft() - getPaddingRight()));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event first. The event counts as handled if either the detector
		// or the normal dispatch handled it.
		boolean handled = detector.onTouchEvent(event);
		return super.dispatchTouchEvent(event) || handled;
	}
}
