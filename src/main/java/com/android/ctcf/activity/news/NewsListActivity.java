/*
 * Lists news items in a pull-to-refresh list. It loads once in onCreate and again on each pull,
 * and each successful load replaces the adapter with a new one built from the response. Tapping an
 * item opens its url in a web view with a fixed title.
 */
package com.android.ctcf.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.web.WebViewActivity;
import com.android.ctcf.adapter.NewsListAdapter;
import com.android.ctcf.entity.News;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class NewsListActivity extends BaseActivity {
	private PullToRefreshListView pullListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		findViews();
		// The first load passes true as showDialog; pull refreshes pass false.
		getNews(true);
	}

	private void findViews() {
		setActionBarTitle("最新动态");
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getNews(false);
			}
		});
		pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(NewsListActivity.this, WebViewActivity.class);
				// The item comes from the inner ListView's getItemAtPosition, cast to News.New,
				// using the clicked position as given.
				intent.putExtra("url", 
						((News.New)pullListView.getRefreshableView().getItemAtPosition(position)).url);
				intent.putExtra("title", "动态详情");
				startActivity(intent);
			}
		});
	}
	
	private void getNews(boolean showDialog) {
		// The request is marked RESPONSE_TYPE_JSON_ARRAY before it is handed to sendRequest.
		sendRequest(new LoanRequest<News>(this, HttpUrl.NEWS, new LoanRequest.LoanListener<News>() {
			@Override
			public void onResponse(News response) {
				// A null response keeps the current list and only shows a toast.
				if(response != null) {
					pullListView.setAdapter(new NewsListAdapter(NewsListActivity.this, response.data));
				} else {
					showToast("没有最新动态");
				}
				// Both callbacks end the pull indicator, because the library keeps it spinning
				// until onRefreshComplete is called.
				pullListView.onRefreshComplete();
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				pullListView.onRefreshComplete();
				handleResponseErr(error, "查询失败");
				// On error the adapter is cleared, so stale items disappear.
				pullListView.setAdapter(null);
			}
		}, News.class).setResponseType(LoanRequest.RESPONSE_TYPE_JSON_ARRAY), showDialog);
	}
}
