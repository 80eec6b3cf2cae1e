package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.entity.Promotion;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Promotion rows: image, title and date.
 */
public class PromotionListAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<Promotion> promotionist = new ArrayList<Promotion>();

	public PromotionListAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	public List<Promotion> getPromotionist() {
		return promotionist;
	}

	public void setPromotionist(List<Promotion> promotionist) {
		this.promotionist = promotionist == null ? new ArrayList<Promotion>() : promotionist;
	}

	@Override
	public int getCount() {
		return promotionist.size();
	}

	@Override
	public Object getItem(int position) {
		return promotionist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_list_item, parent, false);
		}
		Promotion p = promotionist.get(position);
		((NetworkImageView) convertView.findViewById(R.id.ui_list_item_image)).setImageUrl(p.image, imageLoader);
		((TextView) convertView.findViewById(R.id.ui_list_item_title)).setText(p.title);
		((TextView) convertView.findViewById(R.id.ui_list_item_text)).setText(p.date_created);
		return convertView;
	}
}
