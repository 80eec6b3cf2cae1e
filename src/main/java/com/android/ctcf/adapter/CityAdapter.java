package com.android.ctcf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.widget.ContactItemInterface;

import java.util.List;

/**
 * City rows. Outside search mode the first row of each initial carries a header with that letter.
 */
public class CityAdapter extends ArrayAdapter<ContactItemInterface> {

	private int resource;
	private boolean inSearchMode;

	public CityAdapter(Context context, int resource, List<ContactItemInterface> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	private String initial(int position) {
		String s = getItem(position).getItemForIndex();
		return s == null || s.length() == 0 ? "#" : s.substring(0, 1).toUpperCase();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		TextView header = (TextView) convertView.findViewById(R.id.city_list_item_header);
		String letter = initial(position);
		boolean first = position == 0 || !letter.equals(initial(position - 1));
		header.setText(letter);
		header.setVisibility(!inSearchMode && first ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.city_list_item_name)).setText(getItem(position).getDisplayInfo());
		return convertView;
	}
}
