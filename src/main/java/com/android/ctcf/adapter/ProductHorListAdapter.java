package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.entity.Product;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page product strip: image above name.
 */
public class ProductHorListAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<Product> productList = new ArrayList<Product>();

	public ProductHorListAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	public List<Product> getProductList() {
		return productList;
	}

	public void setProductList(List<Product> productList) {
		this.productList = productList == null ? new ArrayList<Product>() : productList;
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_product_hor_item, parent, false);
		}
		Product product = productList.get(position);
		((NetworkImageView) convertView.findViewById(R.id.ui_product_hor_item_image)).setImageUrl(product.image, imageLoader);
		((TextView) convertView.findViewById(R.id.ui_product_hor_item_name)).setText(product.name);
		return convertView;
	}
}
