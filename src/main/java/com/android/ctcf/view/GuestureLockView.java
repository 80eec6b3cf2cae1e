/*
 * Draws a 3x3 pattern lock and turns a touch drag into a string of point indexes. Touch events add
 * each point whose centre lies within side/9 of the finger, once and in the order touched. On lift
 * the digits are joined: in setting mode they go to OnSettingFinish, otherwise they are compared
 * with the key and the outcome goes to OnGestureFinish. The wrong flag from that comparison
 * colours the pattern red until the next touch or clear.
 */
package com.android.ctcf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 pattern lock. Points are numbered 0..8 row by row inside a centred square of side
 * min(width, height); the pattern is the touched point indexes as digits, in order. In setting
 * mode a finished pattern goes to OnSettingFinish, otherwise OnGestureFinish tells whether it
 * equals the key.
 */
public class GuestureLockView extends View {

	/**
	 * Touched point indexes in touch order, each at most once; this order becomes the pattern
	 * string.
	 */
	private final List<Integer> points = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String key;
	/**
	 * drawing means a finger is down, so onDraw adds a line from the last point to the finger.
	 * wrong means the last finished pattern did not match the key outside setting mode.
	 */
	private boolean isSetting, drawing, wrong;
	private float curX, curY;
	private OnGestureFinishListener listener;

	public GuestureLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setIsSetting(boolean isSetting) {
		this.isSetting = isSetting;
	}

	public void setOnGestureFinishListener(OnGestureFinishListener listener) {
		this.listener = listener;
	}

	/** Forgets the drawn pattern. */
	public void clear() {
		points.clear();
		drawing = wrong = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
		// With an unspecified height the width alone sets the side, so the view is a square of the
		// width. Otherwise the smaller of the two sizes is used.
		int s = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? w : Math.min(w, h);
		setMeasuredDimension(resolveSize(s, widthSpec), resolveSize(s, heightSpec));
	}

	private float side() {
		return Math.min(getWidth(), getHeight());
	}

	private float cx(int i) {
		// Column i%3 maps to 1/6, 3/6 or 5/6 of the side, offset to centre the square. For
		// example, width 600 and height 900 give side 600, and index 4 gives cx 300 and cy 150+300
		// = 450.
		return (getWidth() - side()) / 2 + side() * (2 * (i % 3) + 1) / 6;
	}

	private float cy(int i) {
		return (getHeight() - side()) / 2 + side() * (2 * (i / 3) + 1) / 6;
	}

	private void touch(float x, float y) {
		// The hit radius is side/9, larger than the drawn radius side/12, so the finger need not
		// land inside the circle. With side 600 that is 66.7 against 50.
		float r = side() / 9;
		for (int i = 0; i < 9; i++) {
			if (!points.contains(i) && Math.hypot(x - cx(i), y - cy(i)) < r) {
				points.add(i);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled()) {
			return false;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clear();
			drawing = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Samples batched into this move event are replayed, so a fast swipe across a point
			// still catches it; the current position is handled after the switch.
			for (int i = 0; i < e.getHistorySize(); i++) {
				touch(e.getHistoricalX(i), e.getHistoricalY(i));
			}
			break;
		case MotionEvent.ACTION_UP:
			// The lift position is tested once more here, because ACTION_UP returns early and
			// skips the shared tail below.
			touch(e.getX(), e.getY());
			drawing = false;
			finish();
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			clear();
			return true;
		}
		curX = e.getX();
		curY = e.getY();
		touch(curX, curY);
		invalidate();
		return true;
	}

	private void finish() {
		// A tap that hits no point reports nothing, and wrong stays false after the clear on
		// ACTION_DOWN.
		if (points.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i : points) {
			sb.append(i);
		}
		String result = sb.toString();
		// In setting mode wrong is always false. Outside it, a null key makes every pattern wrong.
		wrong = !isSetting && !result.equals(key);
		if (listener != null) {
			if (isSetting) {
				listener.OnSettingFinish(result);
			} else {
				listener.OnGestureFinish(!wrong);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = side() / 12;
		// Selected circles and lines are red after a mismatch and orange otherwise; unselected
		// circles are grey outlines.
		int on = wrong ? 0xffdd2222 : 0xffff9900;
		paint.setStrokeWidth(r / 4);
		for (int i = 0; i < 9; i++) {
			boolean sel = points.contains(i);
			paint.setStyle(sel ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(sel ? on : 0xff999999);
			canvas.drawCircle(cx(i), cy(i), r, paint);
		}
		paint.setColor(on);
		// Lines join consecutive points in touch order, so the drawing follows the pattern string.
		for (int i = 1; i < points.size(); i++) {
			canvas.drawLine(cx(points.get(i - 1)), cy(points.get(i - 1)), cx(points.get(i)), cy(points.get(i)), paint);
		}
		// A trailing line follows the finger only while it is down and at least one point is
		// selected.
		if (drawing && !points.isEmpty()) {
			int last = points.get(points.size() - 1);
			canvas.drawLine(cx(last), cy(last), curX, curY, paint);
		}
	}

	public interface OnGestureFinishListener {
		void OnSettingFinish(String result);

		void OnGestureFinish(boolean result);
	}
}
