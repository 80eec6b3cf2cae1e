/*
 * Shows notices in a list whose rows swipe open to reveal a delete menu. It is built on
 * BaseSwipeAdapter, which calls generateView to inflate a row and fillValues to bind that row to a
 * position. fillValues stores the bound position as the tag of the row's menu view, and the click
 * listener set in generateView reads it back to find the notice to delete. setNoticeList replaces
 * the whole list and keeps the caller's list object itself.
 */
package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.notice.NoticeListActivity;
import com.android.ctcf.entity.Notice;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoticeListAdapter extends BaseSwipeAdapter {

	/**
	 * Starts empty. getCount turns a null list set through setNoticeList back into an empty one,
	 * so a null list shows no rows.
	 */
	private List<Notice> noticeList = new ArrayList<Notice>();
	private Context mContext;
	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm"); 

	public NoticeListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.notice_item_swipe;
	}

	@Override
	public int getCount() {
		if (noticeList == null) {
			noticeList = new ArrayList<Notice>();
		}
		return noticeList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void fillValues(int position, View convertView) {
		// A row without a tag gets a new holder that looks up its child views; a tagged row reuses
		// the holder stored in the tag.
		NoticeHolder holder = null;
		if (convertView.getTag() == null) {
			holder = new NoticeHolder(convertView);
		} else {
			holder = (NoticeHolder) convertView.getTag();
		}
		holder.setHolderData(noticeList.get(position));
		// The row's delete menu acts on the position this row shows now.
		convertView.findViewById(R.id.notice_item_menu).setTag(position);
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.notice_list_item, parent, false);
		final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
		v.findViewById(R.id.notice_item_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The adapter must be built with a NoticeListActivity as its context, or this cast
				// fails on the first delete click.
				NoticeListActivity activity = (NoticeListActivity)mContext;
				// Uses the position fillValues last showed in this row, which changes when the row
				// is recycled.
				activity.deleteNotice(noticeList.get((Integer) view.getTag()).id);
				// Closing the swipe after the delete request returns the row to its resting state.
				swipeLayout.close();
			}
		});
		return v;
	}

	private class NoticeHolder {

		TextView title;
		TextView content;
		TextView time;
		TextView type;
		ImageView isRead;

		public NoticeHolder(View baseView) {
			title = (TextView) baseView.findViewById(R.id.notice_item_title);
			content = (TextView) baseView.findViewById(R.id.notice_item_content);
			time = (TextView) baseView.findViewById(R.id.notice_item_time);
			type = (TextView) baseView.findViewById(R.id.notice_item_type);
			isRead = (ImageView) baseView.findViewById(R.id.notice_item_is_read);
		}

		private void setHolderData(Notice notice) {
			// A null notice leaves the row's views showing whatever they held before.
			if (notice != null) {
				title.setText(notice.about);
				time.setText(notice.date_created);
				content.setText(notice.text);
				// Hides the unread marker for a read notice and shows it for any other, since a
				// recycled row keeps the last notice's visibility.
				if (notice.is_read == 1) {
					isRead.setVisibility(View.INVISIBLE);
				} else {
					isRead.setVisibility(View.VISIBLE);
				}
				// Wraps the type in brackets, so a message_type of "x" shows as "[x]".
				type.setText("[" + notice.message_type + "]");
			}
		}
	}

	public List<Notice> getNoticeList() {
		return noticeList;
	}

	/**
	 * The list is kept as given, so later changes to it are seen by getCount and fillValues on the
	 * next redraw.
	 */
	public void setNoticeList(List<Notice> noticeList) {
		this.noticeList = noticeList;
	}
	
}
