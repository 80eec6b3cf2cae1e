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
 * Loan product rows: image, name, description and amount range.
 */
public class ProductListAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<Product> productList = new ArrayList<Product>();

	public ProductListAdapter(Context context, ImageLoader imageLoader) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_list_item, parent, false);
		}
		Product p = productList.get(position);
		((NetworkImageView) convertView.findViewById(R.id.ui_list_item_image)).setImageUrl(p.image, imageLoader);
		((TextView) convertView.findViewById(R.id.ui_list_item_title)).setText(p.name);
		((TextView) convertView.findViewById(R.id.ui_list_item_text)).setText(p.description);
		((TextView) convertView.findViewById(R.id.ui_list_item_extra)).setText("额度：" + p.loan_amoun_min + "-"
				+ p.loan_amoun_max + (p.unit == null ? "" : p.unit));
		return convertView;
	}
}
