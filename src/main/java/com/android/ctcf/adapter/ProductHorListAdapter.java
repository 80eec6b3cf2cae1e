package com.android.ctcf.adapter;

import android.content.Context;
import android.view.View;

import com.android.ctcf.R;
import com.android.ctcf.entity.Product;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * Home page product strip: image above name.
 */
public class ProductHorListAdapter extends RowAdapter<Product> {

	public ProductHorListAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader, R.layout.ui_product_hor_item, null);
	}

	public List<Product> getProductList() {
		return list;
	}

	public void setProductList(List<Product> productList) {
		setList(productList);
	}

	@Override
	protected void bind(View row, Product product) {
		image(row, R.id.ui_product_hor_item_image, product.image);
		text(row, R.id.ui_product_hor_item_name, product.name);
	}
}
