package com.android.ctcf.adapter;

import android.content.Context;
import android.view.View;

import com.android.ctcf.R;
import com.android.ctcf.entity.Store;

import java.util.List;
import java.util.Locale;

/**
 * Store rows: name, address and telephone, and the distance from the current position once that
 * is known. Setting the list refreshes the rows.
 */
public class StoreListAdapter extends RowAdapter<Store> {

	private Double curLatitude, curLongitude;

	public StoreListAdapter(Context context, String curCity, Double latitude, Double longitude) {
		super(context, null, R.layout.ui_list_item, null);
		curLatitude = latitude;
		curLongitude = longitude;
	}

	public List<Store> getStoreList() {
		return list;
	}

	public void setStoreList(List<Store> storeList) {
		setList(storeList);
		notifyDataSetChanged();
	}

	public void setCurLatitude(Double latitude) {
		curLatitude = latitude;
	}

	public void setCurLongitude(Double longitude) {
		curLongitude = longitude;
	}

	@Override
	protected void bind(View row, Store s) {
		image(row, R.id.ui_list_item_image, null);
		text(row, R.id.ui_list_item_title, s.name);
		text(row, R.id.ui_list_item_text, (s.address == null ? "" : s.address) + (s.telephone == null ? "" : "\n" + s.telephone));
		String distance = "";
		if (curLatitude != null && curLongitude != null) {
			// Great-circle distance on a sphere of the earth's mean radius.
			double la1 = Math.toRadians(curLatitude), la2 = Math.toRadians(s.latitude);
			double km = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2)
					* Math.cos(Math.toRadians(s.longitude - curLongitude))));
			distance = String.format(Locale.US, "%.1fkm", km);
		}
		text(row, R.id.ui_list_item_extra, distance);
	}
}
