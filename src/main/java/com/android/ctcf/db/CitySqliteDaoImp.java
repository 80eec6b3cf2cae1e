/*
 * Reads cities from the "city" table of the database opened by SqliteDaoImp. Only the full
 * listing, ordered by initial, and the lookup by name do any work; query returns null and the
 * other SqliteDao methods are empty.
 */
package com.android.ctcf.db;

import android.content.Context;
import android.database.Cursor;

import com.android.ctcf.entity.City;

import java.util.ArrayList;
import java.util.List;

public class CitySqliteDaoImp extends SqliteDaoImp<City> {

	private final String table = "city";

	public CitySqliteDaoImp(Context context) {
		super(context);
	}

	@Override
	public City query(String arg) {
		return null;
	}

	@Override
	public void add(City t) {

	}

	@Override
	public void delete(String arg) {

	}

	@Override
	public void update() {
	}

	@Override
	public List<City> queryAll() {
		String sql = "select * from " + table + " order by city_initial asc";
		Cursor cursor = db.rawQuery(sql, null);
		List<City> data = new ArrayList<City>();
		while (cursor.moveToNext()) {
			City city = new City();
			// Columns are read by position, 2 to 5, so this mapping depends on the column order of
			// the city table.
			city.city_id = cursor.getString(2);
			city.city_name = cursor.getString(3);
			city.city_english = cursor.getString(4);
			city.city_initial = cursor.getString(5);
			data.add(city);
		}
		cursor.close();
		return data;
	}

	public City findCityByName(String cityName) {
		City city = null;
		String sql = "select * from " + table + " where city_name = ?";
		// Only the first matching row is used, and null comes back when none matches.
		// String.valueOf turns a null name into the text "null".
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(cityName) });
		if (cursor.moveToFirst()) {
			city = new City();
			city.city_id = cursor.getString(2);
			city.city_name = cursor.getString(3);
			city.city_english = cursor.getString(4);
			city.city_initial = cursor.getString(5);
		}
		cursor.close();
		return city;
	}
}
