package com.android.ctcf.entity;

import com.android.ctcf.widget.ContactItemInterface;

/**
 * A row of the bundled city table, e.g. 310000 上海 shanghai SH.
 */
public class City implements ContactItemInterface {
	public String city_id;
	public String city_name;
	public String city_english;
	public String city_initial;

	@Override
	public String getItemForIndex() {
		return city_initial;
	}

	@Override
	public String getDisplayInfo() {
		return city_name;
	}
}
