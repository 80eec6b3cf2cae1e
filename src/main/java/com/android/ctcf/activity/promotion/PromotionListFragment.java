/*
 * Shows the promotion list in a pull-to-refresh list and opens PromotionDetailActivity for a
 * tapped item. The inflated view is cached in baseView, so only the first onCreateView loads data,
 * and onDestroyView detaches it so it can be returned again. Each successful fetch builds a fresh
 * adapter, and both success and failure end the refresh animation. If there was no network at
 * creation and nothing has loaded yet, onResume starts a handler loop that rechecks connectivity
 * every two seconds until it can load. onPause clears that loop.
 */
package com.android.ctcf.activity.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseFragment;
import com.android.ctcf.adapter.PromotionListAdapter;
import com.android.ctcf.entity.Promotion;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.Util;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PromotionListFragment extends BaseFragment{

	private View baseView;
	private PullToRefreshListView promListView;
	private PromotionListAdapter adapter;
	
	/**
	 * This is sampled once in onCreate and never updated, so whether the retry loop runs depends
	 * on connectivity at creation, not now.
	 */
	private boolean hasNetWork;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasNetWork = Util.isNetworkAvailable(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Later calls skip inflating and loading and hand back the same view with its existing
		// list.
		if(baseView==null){
			baseView = inflater.inflate(R.layout.promotion_list, null);
			initView();
			initListener();
			getData();
		}
		return baseView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// adapter stays null until the first successful response, so once data has loaded the
		// retry loop is no longer restarted.
		if (adapter == null && !hasNetWork) {
			handler.sendEmptyMessageDelayed(0, 2000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The pending network check is dropped here; onResume starts it again while still needed.
		handler.removeCallbacksAndMessages(null);
	}
	
	private void initView(){
		setActionBarTitle("精彩活动");
		promListView = (PullToRefreshListView)baseView.findViewById(R.id.prom_list_content);
		promListView.setDividerDrawable(null);
	}
	
	private void initListener(){
		promListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The refresh header shows the current date and time in abbreviated form as the
				// last-updated label.
				String label = DateUtils.formatDateTime(
						getActivity().getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				getData();
			}
		});
		promListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One is subtracted because the pull-to-refresh list places a header row before
				// the data; tapping the first promotion arrives as position 1 and reads index 0.
				Promotion prom = adapter.getPromotionist().get(position-1);
				Intent intent = new Intent(getActivity(),PromotionDetailActivity.class);
				intent.putExtra(PromotionDetailActivity.PROM_ID, prom.id);
				startActivity(intent);
			}
		});
	}
	
	private void getData(){

		// The list is requested with the JSON-array response type and mapped into
		// Promotion.PromotionList.
		sendRequest(new LoanRequest(getActivity(), HttpUrl.PROM_LIST.url,
				HttpUrl.PROM_LIST.method,
				new LoanRequest.LoanListener<Promotion.PromotionList>() {

					@Override
					public void onResponse(Promotion.PromotionList promList) {
							// A new adapter replaces the old one on every response, including
							// refreshes. Setting it also stops onResume from restarting the retry
							// loop.
							adapter = new PromotionListAdapter(getActivity(),getImageLoader());
							adapter.setPromotionist(promList.data);
							promListView.setAdapter(adapter);
							promListView.onRefreshComplete();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("查询失败");
						promListView.onRefreshComplete();
					}

				}, Promotion.PromotionList.class,
				LoanRequest.RESPONSE_TYPE_JSON_ARRAY), true);
	
	}
	
	/**
	 * Removing baseView from its old parent lets the cached view be attached again by the next
	 * onCreateView.
	 */
	@Override
	public void onDestroyView() {
		((ViewGroup) baseView.getParent()).removeView(baseView);
		super.onDestroyView();
	}
	
	//如果在启动时没有网络,则在2秒后重新判断网络,有网络就获取数据,否则继续判断
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The message's what value is never read; every message performs the same connectivity
			// check.
			if(Util.isNetworkAvailable(getActivity())){
				getData();
			}else{
				// Rescheduling continues until a network appears or onPause clears the queue. Once
				// getData is called the loop ends, even if that request fails.
				handler.sendEmptyMessageDelayed(1, 2000);
			}
		};
	};
}
