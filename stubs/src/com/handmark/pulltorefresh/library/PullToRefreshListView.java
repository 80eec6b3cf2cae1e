// Stand-in for the pull-to-refresh library's list: a ListView whose first row (position 0) is the refresh header; tapping it refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs, new ListView(context));
		mRefreshableView.addHeaderView(mHeader);
		mRefreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < mRefreshableView.getHeaderViewsCount()) {
					onPulled();
				} else if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});
	}

	public void setAdapter(ListAdapter adapter) { mRefreshableView.setAdapter(adapter); }

	/** Positions count the header row, as in the ListView. */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { mOnItemClickListener = listener; }
}
