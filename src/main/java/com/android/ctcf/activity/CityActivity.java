/*
 * Lets the user pick a city from the full list read by CitySqliteDaoImp and returns its display
 * name and city_id as the activity result. Each change to the search box starts a SearchListTask
 * and cancels the one still running. That task prefix-matches the trimmed, upper-cased text
 * against each city's English name, name and initial. Its onPostExecute then swaps in an adapter
 * over the matches, or over the full list when the text is empty. inSearchMode decides which of
 * the two lists an item click indexes, so it must stay in step with the adapter on screen.
 */
package com.android.ctcf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.adapter.CityAdapter;
import com.android.ctcf.db.CitySqliteDaoImp;
import com.android.ctcf.entity.City;
import com.android.ctcf.widget.ContactItemInterface;
import com.android.ctcf.widget.ContactListViewImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: CityActivity
 * @Description: 选择城市
 */
public class CityActivity extends BaseActivity implements TextWatcher {

	private static final String TAG = "CityActivity";

	private EditText searchBox;
	private ContactListViewImpl listview;
	/**
	 * Kept so the inner task can build adapters with the activity as their context.
	 */
	private Context context = this;
	private Object searchLock = new Object();
	/**
	 * contactList holds every city and is not changed after onCreate; filterList holds the matches
	 * of the last finished search.
	 */
	List<ContactItemInterface> contactList;
	List<ContactItemInterface> filterList;
	boolean inSearchMode = false;
	private String searchString;
	private SearchListTask curSearchTask = null;
	public static final String CITY_NAME = "cityName";
	public static final String CITY_ID = "cityId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		setActionBarTitle("选择城市");
		filterList = new ArrayList<ContactItemInterface>();
		CitySqliteDaoImp dao = new CitySqliteDaoImp(this);
		contactList = new ArrayList<ContactItemInterface>(dao.queryAll());
		CityAdapter adapter = new CityAdapter(this, R.layout.city_list_item, contactList);

		listview = (ContactListViewImpl) this.findViewById(R.id.listview);
		listview.setFastScrollEnabled(true);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// position refers to the adapter on screen, which wraps filterList in search mode
				// and contactList otherwise.
				List<ContactItemInterface> list = inSearchMode ? filterList : contactList;
				City city = (City) list.get(position);
				Intent intent = new Intent();
				// Callers read CITY_NAME and CITY_ID from the result intent when the result is
				// RESULT_OK.
				intent.putExtra(CITY_NAME, city.getDisplayInfo());
				intent.putExtra(CITY_ID, city.city_id);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		searchBox = (EditText) this.findViewById(R.id.input_search_query);
		searchBox.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: typing " sh" gives the keyword "SH".
		searchString = searchBox.getText().toString().trim().toUpperCase();
		// cancel any running task
		if (curSearchTask != null && curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			try {
				curSearchTask.cancel(true);
			} catch (Exception e) {
				Log.i(TAG, "Fail to cancel running search task");
			}
		}
		// start new search task
		curSearchTask = new SearchListTask();
		curSearchTask.execute(searchString);
	}

	/**
	 * 
	 * @ClassName: SearchListTask
	 * @Description: 展现城市列表异步任务
	 */
	private class SearchListTask extends AsyncTask<String, Void, String> {
		// The task filters into its own list and mode; onPostExecute hands them to the screen on
		// the UI thread, so the shown list and item clicks never see a search half done.
		private List<ContactItemInterface> found = new ArrayList<ContactItemInterface>();
		private boolean searching;

		@Override
		protected String doInBackground(String... params) {
			found.clear();
			String keyword = params[0];
			// An empty keyword leaves found empty and searching false, which onPostExecute turns
			// back into the full list.
			searching = (keyword.length() > 0);
			if (searching) {
				for (ContactItemInterface item : contactList) {
					City city = (City) item;
					// The keyword is upper-case, so the English name and initial are upper-cased
					// to match it, while city_name is compared as stored. With keyword "SH", a
					// city whose English name is "Shanghai" matches through result0.
					boolean result0 = city.city_english.toUpperCase().startsWith(keyword);
					boolean result1 = city.city_name.startsWith(keyword);
					boolean result2 = city.city_initial.toUpperCase().startsWith(keyword);
					if (result0 || result1 || result2)
						found.add(item);
				}
			} else {
				return null;
			}
			// The String result is always null; onPostExecute uses only found and searching.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			synchronized (searchLock) {
				filterList = found;
				inSearchMode = searching;
				if (inSearchMode == true) {
					CityAdapter adapter = new CityAdapter(context, R.layout.city_list_item, filterList);
					adapter.setInSearchMode(true);
					listview.setInSearchMode(true);
					listview.setAdapter(adapter);
				} else {
					CityAdapter adapter = new CityAdapter(context, R.layout.city_list_item, contactList);
					adapter.setInSearchMode(false);
					listview.setInSearchMode(false);
					listview.setAdapter(adapter);
				}
			}
		}
	}

}
