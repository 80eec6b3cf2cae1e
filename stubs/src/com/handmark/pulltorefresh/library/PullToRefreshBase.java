// Stand-in for the pull-to-refresh library's base view: holds the refreshable view and a header that starts a refresh when pulled (here: tapped).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final T mRefreshableView;
	protected final TextView mHeader;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private CharSequence mLastUpdatedLabel;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = refreshableView;
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, 24, 0, 24);
		updateHeader();
	}

	public final T getRefreshableView() { return mRefreshableView; }

	public void setOnRefreshListener(OnRefreshListener<T> listener) { mOnRefreshListener = listener; }

	/** The header's labels; this stand-in has one header, so it is the view itself. */
	public final PullToRefreshBase<T> getLoadingLayoutProxy() { return this; }

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedLabel = label;
		updateHeader();
	}

	/** The user pulled the header: a refresh starts unless one is running. */
	protected void onPulled() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		updateHeader();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		updateHeader();
	}

	private void updateHeader() {
		String state = mRefreshing ? "正在刷新..." : "下拉刷新";
		mHeader.setText(mLastUpdatedLabel == null ? state : state + "\n最后更新: " + mLastUpdatedLabel);
	}
}
