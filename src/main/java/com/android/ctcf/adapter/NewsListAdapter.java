package com.android.ctcf.adapter;

import android.content.Context;
import android.view.View;

import com.android.ctcf.R;
import com.android.ctcf.entity.News;

import java.util.List;

/**
 * News rows: title and date. getItem returns the News.New.
 */
public class NewsListAdapter extends RowAdapter<News.New> {

	public NewsListAdapter(Context context, List<News.New> newsList) {
		super(context, null, R.layout.ui_list_item, newsList);
	}

	@Override
	protected void bind(View row, News.New n) {
		image(row, R.id.ui_list_item_image, null);
		text(row, R.id.ui_list_item_title, n.title);
		text(row, R.id.ui_list_item_text, n.date_created);
	}
}
