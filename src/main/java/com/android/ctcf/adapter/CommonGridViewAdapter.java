package com.android.ctcf.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.ctcf.R;
import com.android.ctcf.adapter.entity.CommonGridViewItemBean;

import java.util.List;

/**
 * Home grid cells: icon above label.
 */
public class CommonGridViewAdapter extends RowAdapter<CommonGridViewItemBean> {

	public CommonGridViewAdapter(Context context, List<CommonGridViewItemBean> data) {
		super(context, null, R.layout.ui_grid_item, data);
	}

	@Override
	protected void bind(View row, CommonGridViewItemBean bean) {
		((ImageView) row.findViewById(R.id.ui_grid_item_image)).setImageBitmap(bean.image);
		text(row, R.id.ui_grid_item_title, bean.title);
	}
}
