/*
 * Shows one store on a Baidu map. The store's coordinates and name arrive as intent extras. The
 * map is centred on them at zoom 14, with a marker and a text bubble holding the store name.
 * Tapping the marker toggles the bubble, and infoWindowIsShow tracks whether it is visible. The
 * activity's resume, pause and destroy callbacks are forwarded to the MapView.
 */
package com.android.ctcf.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class StoreMapActivity extends BaseActivity{
	/**
	 * Extra keys filled in by StoreListActivity when a store is tapped.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String STORE_NAME = "storeName";
	
	private Double latitude;
	private Double longitude;
	private String storeName;
	
	private Marker store;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Becomes true once initView shows the bubble; each marker click flips it.
	 */
	private boolean infoWindowIsShow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_map);
		// initExtra must run first, because initView builds the marker, camera target and bubble
		// position from latitude and longitude.
		initExtra();
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	private void initView(){
		setActionBarTitle("门店地图");
		mMapView = (MapView)findViewById(R.id.store_map);
		mBaiduMap = mMapView.getMap();
		// The marker, the camera target and the info window all use the same store coordinates.
		LatLng storeLatLng = new LatLng(latitude,longitude);
		BitmapDescriptor bdStore = BitmapDescriptorFactory
				.fromResource(R.drawable.map_point);
		OverlayOptions ooStore = new MarkerOptions().position(storeLatLng)
				.icon(bdStore).zIndex(9);
		MapStatus mMapStatus = new MapStatus.Builder()
				.target(new LatLng(latitude, longitude)).zoom(14).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		store = (Marker)mBaiduMap.addOverlay(ooStore);
		
		TextView name = new TextView(this);
		name.setText(storeName);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		name.setLayoutParams(param);
		name.setTextSize(15);
		name.setPadding(30, 0, 30, 0);
		name.setBackgroundResource(R.drawable.point_out);
		// The third argument is the info window's vertical offset from the store coordinate. The
		// window is kept final so the click listener can show it again.
		final InfoWindow info = new InfoWindow(name, new LatLng(latitude, longitude), -76);
		mBaiduMap.showInfoWindow(info);
		infoWindowIsShow = true;
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Every marker click alternates between hiding and reshowing the same window,
				// starting from shown.
				if(infoWindowIsShow){
					mBaiduMap.hideInfoWindow();
					infoWindowIsShow = false;
				}else{
					mBaiduMap.showInfoWindow(info);
					infoWindowIsShow = true;
				}
				return false;
			}
		});
	}
	
	private void initExtra(){
		Intent intent = getIntent();
		// Missing extras default to 0.0, which would centre the map at latitude and longitude
		// zero.
		latitude = intent.getDoubleExtra(LATITUDE, 0.0);
		longitude = intent.getDoubleExtra(LONGITUDE, 0.0);
		storeName = intent.getStringExtra(STORE_NAME);
	}
}
