package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.entity.News;

import java.util.ArrayList;
import java.util.List;

/**
 * News rows: title and date. getItem returns the News.New.
 */
public class NewsListAdapter extends BaseAdapter {

	private Context context;
	private List<News.New> newsList;

	public NewsListAdapter(Context context, List<News.New> newsList) {
		this.context = context;
		this.newsList = newsList == null ? new ArrayList<News.New>() : newsList;
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_list_item, parent, false);
			convertView.findViewById(R.id.ui_list_item_image).setVisibility(View.GONE);
		}
		News.New n = newsList.get(position);
		((TextView) convertView.findViewById(R.id.ui_list_item_title)).setText(n.title);
		((TextView) convertView.findViewById(R.id.ui_list_item_text)).setText(n.date_created);
		return convertView;
	}
}
