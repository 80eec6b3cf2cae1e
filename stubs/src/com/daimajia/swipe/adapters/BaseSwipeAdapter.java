// Stand-in for the swipe-layout library's list adapter: each row is made by generateView and filled by fillValues.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {
	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	/** A fresh row per position: generateView binds its row's actions to that position. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = generateView(position, parent);
		fillValues(position, v);
		return v;
	}
}
