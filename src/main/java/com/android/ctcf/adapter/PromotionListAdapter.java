package com.android.ctcf.adapter;

import android.content.Context;
import android.view.View;

import com.android.ctcf.R;
import com.android.ctcf.entity.Promotion;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * Promotion rows: image, title and date.
 */
public class PromotionListAdapter extends RowAdapter<Promotion> {

	public PromotionListAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader, R.layout.ui_list_item, null);
	}

	public List<Promotion> getPromotionist() {
		return list;
	}

	public void setPromotionist(List<Promotion> promotionist) {
		setList(promotionist);
	}

	@Override
	protected void bind(View row, Promotion p) {
		image(row, R.id.ui_list_item_image, p.image);
		text(row, R.id.ui_list_item_title, p.title);
		text(row, R.id.ui_list_item_text, p.date_created);
	}
}
