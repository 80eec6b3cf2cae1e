/*
 * Lists the user's notices in a pull-to-refresh list backed by NoticeListAdapter. The whole list
 * is fetched again from the MESSAGE endpoint on creation, on each pull, and after a successful
 * delete. Tapping a row sends a read request in the background and marks the local entry read at
 * once. The action bar's bin icon asks for confirmation, then calls DELETE_ALL_MESSAGE and
 * reloads. Each network call goes through BaseActivity.sendRequest with a LoanRequest whose
 * listener updates the adapter or shows a toast.
 */
package com.android.ctcf.activity.notice;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.adapter.NoticeListAdapter;
import com.android.ctcf.dialog.DialogUtils;
import com.android.ctcf.entity.Notice;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class NoticeListActivity extends BaseActivity {

	/**
	 * Holds this activity for the anonymous listeners below, where this would mean the listener
	 * object.
	 */
	private Context context;

	private PullToRefreshListView noticeListView;
	private NoticeListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list);
		// Must be set before initView, which hands context to the adapter.
		context = this;
		initView();
		initListener();
		// Runs last because its callbacks use the list view and adapter that initView creates.
		getData();
	}

	private void initView() {
		setActionBarTitle("我的消息");
		noticeListView = (PullToRefreshListView) findViewById(R.id.notice_list_content);
		adapter = new NoticeListAdapter(context);
		noticeListView.setAdapter(adapter);
	}

	private void initListener() {
		noticeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Current time with date, time and abbreviated names, shown in the pull header as
				// the last update.
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getData();
			}
		});

		noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position - 1 skips the pull-to-refresh header row
				Notice notice = adapter.getNoticeList().get(position - 1);
				// The read request's reply is not awaited; the flag below is set whatever its
				// outcome, so the row redraws as read right away.
				readNotice(notice.id);
				notice.is_read = 1;
				adapter.notifyDataSetChanged();
			}
		});

		setActionBarMenuImage(R.drawable.garbage_basket,
				new MyActionBar.OnActionBarMenuClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing is deleted until the user confirms; on success the list is
						// fetched again rather than cleared locally.
						DialogUtils.getCustomConfirm(context, "信息", "确认清空全部消息？",
								new DialogUtils.YesCallback() {

									@Override
									public void callback() {
										sendRequest(
												new LoanRequest<Object>(
														NoticeListActivity.this,
														HttpUrl.DELETE_ALL_MESSAGE.url,
														HttpUrl.DELETE_ALL_MESSAGE.method,
														new LoanRequest.LoanListener<Object>() {

															@Override
															public void onResponse(
																	Object response) {
																getData();
															}

															@Override
															public void onErrorResponse(
																	VolleyError error) {
																showToast("清空失败");
															}

														}, Object.class,
														LoanRequest.RESPONSE_TYPE_JSON_ARRAY),
												true);
									}
								});
					}
				});
	}

	public void getData() {
		sendRequest(new LoanRequest<Notice.NoticeList>(NoticeListActivity.this,
				HttpUrl.MESSAGE.url, HttpUrl.MESSAGE.method,
				new LoanRequest.LoanListener<Notice.NoticeList>() {

					@Override
					public void onResponse(Notice.NoticeList response) {
						// A null body counts as an empty inbox: the adapter's current list is
						// cleared in place and a toast is shown.
						if (response == null) {
							adapter.getNoticeList().clear();
							showToast("当前没有消息");
						} else {
							adapter.setNoticeList(response.data);
						}
						// Both this callback and the error one end the refresh animation; on error
						// the old rows stay on screen.
						adapter.notifyDataSetChanged();
						noticeListView.onRefreshComplete();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("查询失败");
						noticeListView.onRefreshComplete();
					}
				}, Notice.NoticeList.class, LoanRequest.RESPONSE_TYPE_JSON_ARRAY), true);
	}

	/**
	 * Deletes one notice by appending its id to the DELETE_MESSAGE url and reloads the full list
	 * on success; it builds the request without the response type argument that the other calls
	 * pass.
	 */
	public void deleteNotice(String id) {
		sendRequest(new LoanRequest<Object>(NoticeListActivity.this,
				HttpUrl.DELETE_MESSAGE.url + id,
				HttpUrl.DELETE_MESSAGE.method,
				new LoanRequest.LoanListener<Object>() {

					@Override
					public void onResponse(Object response) {
						getData();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("删除失败");
					}
				}, Object.class), true);
	}

	/**
	 * Both callbacks are empty, so the reply is ignored and the caller's local is_read change
	 * stands; it passes false to sendRequest where the other calls here pass true.
	 */
	private void readNotice(String id) {
		sendRequest(new LoanRequest<Object>(NoticeListActivity.this,
				HttpUrl.READ_MESSAGE.url + id, HttpUrl.READ_MESSAGE.method,
				new LoanRequest.LoanListener<Object>() {

					@Override
					public void onResponse(Object response) {
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, Object.class, LoanRequest.RESPONSE_TYPE_JSON_ARRAY), false);
	}
}
