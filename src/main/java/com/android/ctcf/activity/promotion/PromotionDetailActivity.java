/*
 * Shows one promotion's details. onCreate reads the promotion id from the launching intent and
 * looks up the title, time, content and image views. It then requests that promotion by appending
 * the id to the detail URL. On a non-null response, the fetched Promotion replaces the placeholder
 * in prom and setPromotion copies its fields into the views. An empty response or a network error
 * only shows a toast.
 */
package com.android.ctcf.activity.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.entity.Promotion;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

public class PromotionDetailActivity extends BaseActivity{
	/**
	 * Intent extra key under which callers such as PromotionListFragment pass the promotion id.
	 */
	public static final String PROM_ID = "promID";
	private Promotion prom;
	private TextView title;
	private TextView time;
	private TextView content;
	private NetworkImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_detail);
		initExtra();
		initView();
		getData();
	}

	private void initExtra(){
		Intent intent = getIntent();
		// This placeholder carries only the id until the detail response replaces it.
		prom = new Promotion();
		prom.id = intent.getStringExtra(PROM_ID);
		// A missing extra and an empty string are both treated as invalid input.
		if(prom.id==null||prom.id.equals("")){
			showToast("活动数据异常");
			finish();
		}
	}
	
	private void initView(){
		setActionBarTitle("活动详情");
		title = (TextView)findViewById(R.id.prom_detail_title);
		time = (TextView)findViewById(R.id.prom_detail_time);
		content = (TextView)findViewById(R.id.prom_detail_content);
		image = (NetworkImageView)findViewById(R.id.prom_detail_image);
	}
	
	private void setPromotion(){
		title.setText(prom.title);
		time.setText(prom.date_created);
		content.setText(prom.content);
		// The default drawable is set before the URL so the view has an image while the network
		// image loads.
		image.setDefaultImageResId(R.drawable.img_def);
		image.setImageUrl(prom.image,getImageLoader());
	}
	
	private void getData(){
		// The id is appended straight onto the detail URL; the trailing boolean goes to the base
		// class's sendRequest.
		sendRequest(new LoanRequest(this, HttpUrl.PROM_DETAIL.url + prom.id,
				HttpUrl.PROM_DETAIL.method,
				new LoanRequest.LoanListener<Promotion>() {

					@Override
					public void onResponse(Promotion prom) {
						if (prom != null) {
							// The qualified this is needed because the callback parameter shadows
							// the prom field.
							PromotionDetailActivity.this.prom = prom;
							setPromotion();
						} else {
							showToast("无数据");
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("查询失败");
					}

				}, Promotion.class), true);
	}
}
