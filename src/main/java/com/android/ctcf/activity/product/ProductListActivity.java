/*
 * Shows the loan product list in a pull-to-refresh view and opens ProductActivity for the tapped
 * product. The fetched list is kept in a static field, so a later instance fills the adapter from
 * it without a request. Only a pull or an empty cache calls getData. getData stores each response
 * in the static field and hands off to initData, which pushes that list into the adapter and ends
 * the refresh animation.
 */
package com.android.ctcf.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.adapter.ProductListAdapter;
import com.android.ctcf.entity.Product;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ProductListActivity extends BaseActivity {

	private Context context;

	private PullToRefreshListView prodListView;
	private ProductListAdapter adapter;

	// cached across instances so the list is shown without a new request
	private static Product.ProductList prodList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		context = this;
		initView();
		// Reuses the list from an earlier instance; a fetch happens only when no list is cached,
		// such as on first creation or after the process restarts.
		if (prodList != null) {
			initData();
		} else {
			getData();
		}
	}

	private void initView() {
		setActionBarTitle("贷款产品");
		prodListView = (PullToRefreshListView) findViewById(R.id.prod_list_content);
		adapter = new ProductListAdapter(context, getImageLoader());
		prodListView.setAdapter(adapter);

		prodListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getData();
			}
		});

		prodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Index shifted by one for the header row added by the pull-to-refresh list; the
				// product id is passed on as the PROD_ID extra.
				String prodId = adapter.getProductList().get(position - 1).id;
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtra(ProductActivity.PROD_ID, prodId);
				startActivity(intent);
			}
		});
	}

	private void getData() {
		sendRequest(new LoanRequest<Product.ProductList>(
				ProductListActivity.this, HttpUrl.PRODUCT_LIST.url,
				HttpUrl.PRODUCT_DETAIL.method,
				new LoanRequest.LoanListener<Product.ProductList>() {

					@Override
					public void onResponse(Product.ProductList prodList) {
						// The response replaces the shared cache before initData reads it, so
						// later instances see the newest list.
						ProductListActivity.prodList = prodList;
						initData();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("查询失败");
						// On failure the cached list and the adapter stay as they were, and only
						// the refresh animation is stopped.
						prodListView.onRefreshComplete();
					}
				}, Product.ProductList.class,
				LoanRequest.RESPONSE_TYPE_JSON_ARRAY), true);
	}

	/**
	 * Reads the static prodList rather than a parameter, so callers set or check it first.
	 */
	public void initData() {
		adapter.setProductList(prodList.data);
		adapter.notifyDataSetChanged();
		// Reached on both the cache path and the fetch path, so a successful pull refresh ends its
		// animation here.
		prodListView.onRefreshComplete();
	}
}
