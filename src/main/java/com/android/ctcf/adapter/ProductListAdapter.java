package com.android.ctcf.adapter;

import android.content.Context;
import android.view.View;

import com.android.ctcf.R;
import com.android.ctcf.entity.Product;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * Loan product rows: image, name, description and amount range.
 */
public class ProductListAdapter extends RowAdapter<Product> {

	public ProductListAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader, R.layout.ui_list_item, null);
	}

	public List<Product> getProductList() {
		return list;
	}

	public void setProductList(List<Product> productList) {
		setList(productList);
	}

	@Override
	protected void bind(View row, Product p) {
		image(row, R.id.ui_list_item_image, p.image);
		text(row, R.id.ui_list_item_title, p.name);
		text(row, R.id.ui_list_item_text, p.description);
		text(row, R.id.ui_list_item_extra, "额度：" + p.loan_amoun_min + "-" + p.loan_amoun_max + (p.unit == null ? "" : p.unit));
	}
}
