package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.adapter.entity.CommonGridViewItemBean;

import java.util.List;

/**
 * Home grid cells: icon above label.
 */
public class CommonGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<CommonGridViewItemBean> data;

	public CommonGridViewAdapter(Context context, List<CommonGridViewItemBean> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_grid_item, parent, false);
		}
		CommonGridViewItemBean bean = data.get(position);
		((ImageView) convertView.findViewById(R.id.ui_grid_item_image)).setImageBitmap(bean.image);
		((TextView) convertView.findViewById(R.id.ui_grid_item_title)).setText(bean.title);
		return convertView;
	}
}
