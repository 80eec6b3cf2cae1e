package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.entity.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Store rows: name, address and telephone, and the distance from the current position once that
 * is known. Setting the list refreshes the rows.
 */
public class StoreListAdapter extends BaseAdapter {

	private Context context;
	private Double curLatitude, curLongitude;
	private List<Store> storeList = new ArrayList<Store>();

	public StoreListAdapter(Context context, String curCity, Double latitude, Double longitude) {
		this.context = context;
		curLatitude = latitude;
		curLongitude = longitude;
	}

	public List<Store> getStoreList() {
		return storeList;
	}

	public void setStoreList(List<Store> storeList) {
		this.storeList = storeList == null ? new ArrayList<Store>() : storeList;
		notifyDataSetChanged();
	}

	public void setCurLatitude(Double latitude) {
		curLatitude = latitude;
	}

	public void setCurLongitude(Double longitude) {
		curLongitude = longitude;
	}

	@Override
	public int getCount() {
		return storeList.size();
	}

	@Override
	public Object getItem(int position) {
		return storeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_list_item, parent, false);
			convertView.findViewById(R.id.ui_list_item_image).setVisibility(View.GONE);
		}
		Store s = storeList.get(position);
		((TextView) convertView.findViewById(R.id.ui_list_item_title)).setText(s.name);
		((TextView) convertView.findViewById(R.id.ui_list_item_text)).setText((s.address == null ? "" : s.address)
				+ (s.telephone == null ? "" : "\n" + s.telephone));
		String distance = "";
		if (curLatitude != null && curLongitude != null) {
			// Great-circle distance on a sphere of the earth's mean radius.
			double la1 = Math.toRadians(curLatitude), la2 = Math.toRadians(s.latitude);
			double km = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2)
					* Math.cos(Math.toRadians(s.longitude - curLongitude))));
			distance = String.format(Locale.US, "%.1fkm", km);
		}
		((TextView) convertView.findViewById(R.id.ui_list_item_extra)).setText(distance);
		return convertView;
	}
}
