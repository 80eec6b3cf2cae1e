package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one layout over a list; subclasses bind an item to its row.
 */
public abstract class RowAdapter<T> extends BaseAdapter {

	protected Context context;
	protected ImageLoader imageLoader;
	protected List<T> list;
	private final int layout;

	RowAdapter(Context context, ImageLoader imageLoader, int layout, List<T> list) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.layout = layout;
		setList(list);
	}

	void setList(List<T> list) {
		this.list = list == null ? new ArrayList<T>() : list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		bind(convertView, list.get(position));
		return convertView;
	}

	protected abstract void bind(View row, T item);

	static void text(View row, int id, CharSequence text) {
		((TextView) row.findViewById(id)).setText(text);
	}

	/** The row's network image; rows of an adapter without an image loader show none. */
	void image(View row, int id, String url) {
		NetworkImageView image = (NetworkImageView) row.findViewById(id);
		if (imageLoader == null) {
			image.setVisibility(View.GONE);
		} else {
			image.setImageUrl(url, imageLoader);
		}
	}
}
