/*
 * Lists stores for a city and opens StoreMapActivity for a tapped store. The adapter is created
 * before any location is known. getLoc then either applies the last known Baidu location or starts
 * a new fix. A fix sets curCity and passes the coordinates to the adapter before loading, while a
 * failed fix loads with curCity still empty. getData resolves the city name through the local city
 * database into the id used in the store-list URL. It shows the hint view when the result is empty
 * or the request fails. Choosing a city from the action-bar menu returns through onActivityResult,
 * which replaces curCity and reloads.
 */
package com.android.ctcf.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.CityActivity;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.adapter.StoreListAdapter;
import com.android.ctcf.db.CitySqliteDaoImp;
import com.android.ctcf.entity.City;
import com.android.ctcf.entity.Store;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.BDLocationManager;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;

import java.util.ArrayList;

public class StoreListActivity extends BaseActivity {
	/**
	 * Request code for CityActivity, matched again in onActivityResult.
	 */
	private static final int TO_CITY = 1;
	/**
	 * Empty until a location fix or a city choice sets it; it is also used as the action-bar menu
	 * text.
	 */
	private String curCity = "";
	private String curCityId = "";
	/**
	 * These boxed values stay null until setLoc, so the adapter starts with null coordinates and
	 * only receives real ones through its setters.
	 */
	private Double latitude;
	private Double longitude;
	private ListView storeListView;
	private StoreListAdapter adapter;
	private TextView hint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_list);
		initView();
		// getLoc runs before initListener, so a known location is applied synchronously in time
		// for curCity to reach the menu text.
		getLoc();
		initListener();
	}

	private void initView(){
		setActionBarTitle("门店查询");
		hint = (TextView)findViewById(R.id.stroe_list_hint);
		storeListView = (ListView)findViewById(R.id.store_list_content);
		adapter = new StoreListAdapter(this, curCity, latitude, longitude);
		storeListView.setAdapter(adapter);
	}
	
	private void initListener(){
		storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A plain ListView has no header row here, so position indexes the store list
				// directly.
				Store store = adapter.getStoreList().get(position);
				Intent intent = new Intent(StoreListActivity.this,
						StoreMapActivity.class);
				intent.putExtra(StoreMapActivity.LATITUDE, store.latitude);
				intent.putExtra(StoreMapActivity.LONGITUDE, store.longitude);
				intent.putExtra(StoreMapActivity.STORE_NAME, store.name);
				startActivity(intent);
			}
		});
		// The menu shows curCity as it stands now. A fix that arrives asynchronously later changes
		// curCity but not this text.
		setActionBarMenu(curCity, menuListener);
		setActionBarMenuImage(R.drawable.to_bottom,menuListener);
	}
	
	MyActionBar.OnActionBarMenuClickListener menuListener = new MyActionBar.OnActionBarMenuClickListener() {

		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(StoreListActivity.this,CityActivity.class), TO_CITY);
		}
	};
	
	//获取位置,没有已知位置时启动百度定位
	private void getLoc(){
		BDLocation loc = BDLocationManager.getInstance(this).getLocation();
		if(loc==null){
			BDLocationManager locationManager = BDLocationManager.getInstance(this);
			locationManager.setLocSuccessListener(new BDLocationManager.onLocSuccessListener() {

				@Override
				public void locationSuccess(BDLocation location) {
					setLoc(location);
				}

				@Override
				public void locationFailure() {
					getData();
				}
			});
			locationManager.startLocation();
		}else{
			setLoc(loc);
		}
	}
	
	private void setLoc(BDLocation loc){
		// The suffix 市 is removed before the name is looked up, e.g. "上海市" becomes "上海". A null
		// city name leaves curCity empty.
		curCity = loc.getCity()==null?"":loc.getCity().replace("市", "");
		latitude = loc.getLatitude();
		longitude = loc.getLongitude();
		adapter.setCurLatitude(latitude);
		adapter.setCurLongitude(longitude);
		getData();
	}
	
	private void getData(){
		// The hint is hidden before every request and shown again only on an empty or failed
		// result.
		hint.setVisibility(View.GONE);
		City city = new CitySqliteDaoImp(this).findCityByName(curCity);
		// Any name that the database does not resolve falls back to this id.
		String cityId = city==null?"310000":city.city_id;//默认查询的是上海市
		sendRequest(new LoanRequest(this, HttpUrl.STORE_LIST.url + cityId,
				HttpUrl.STORE_LIST.method,
				new LoanRequest.LoanListener<Store.StoreList>() {

					@Override
					public void onResponse(Store.StoreList storeList) {
						// A null list, null data and zero entries are all treated as no stores.
						if (storeList != null&&storeList.data!=null &&storeList.data.size()!=0) {
							adapter.setStoreList(storeList.data);
							adapter.notifyDataSetChanged();
						} else {
							hint.setVisibility(View.VISIBLE);
							adapter.setStoreList(new ArrayList<Store>());
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						hint.setVisibility(View.VISIBLE);
						adapter.setStoreList(new ArrayList<Store>());
					}

				}, Store.StoreList.class,
				LoanRequest.RESPONSE_TYPE_JSON_ARRAY), true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case TO_CITY:
				// The chosen name arrives under the cityName extra. Only this request code is
				// handled, and non-OK results are ignored.
				curCity = data.getStringExtra("cityName");
				setActionBarMenu(curCity, menuListener);
				getData();
				break;
			}
		}
	}
}
