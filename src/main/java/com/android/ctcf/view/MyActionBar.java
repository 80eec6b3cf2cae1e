/*
 * Inflates the ui_action_bar layout into itself and exposes its four children: a back text that
 * finishes the hosting activity, a title, a text menu and an image menu. setMenu and setMenuImage
 * make a menu visible and attach the given click listener. removeMenu, hideMenuImage and
 * removeBack hide those children with GONE, so they take no space.
 */
package com.android.ctcf.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ctcf.R;

/**
 * Custom action bar: a back button that finishes the activity, a title, a text menu and an image
 * menu.
 */
public class MyActionBar extends LinearLayout {

	private TextView back, title, menu;
	private ImageView menuImage;

	public MyActionBar(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.ui_action_bar, this, true);
		back = (TextView) findViewById(R.id.ui_action_bar_back);
		title = (TextView) findViewById(R.id.ui_action_bar_title);
		menu = (TextView) findViewById(R.id.ui_action_bar_menu);
		menuImage = (ImageView) findViewById(R.id.ui_action_bar_menu_image);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap finishes the screen only when the view's context is an Activity; under
				// any other context it does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setMenu(String text, OnActionBarMenuClickListener listener) {
		menu.setText(text);
		menu.setVisibility(View.VISIBLE);
		menu.setOnClickListener(listener);
	}

	public void removeMenu() {
		menu.setVisibility(View.GONE);
		// Unlike hideMenuImage, this also detaches the click listener.
		menu.setOnClickListener(null);
	}

	public void setMenuImage(int resId, OnActionBarMenuClickListener listener) {
		menuImage.setImageResource(resId);
		menuImage.setVisibility(View.VISIBLE);
		menuImage.setOnClickListener(listener);
	}

	public void hideMenuImage() {
		menuImage.setVisibility(View.GONE);
	}

	public void removeBack() {
		back.setVisibility(View.GONE);
	}

	/** A click on the text or image menu. */
	public interface OnActionBarMenuClickListener extends OnClickListener {
	}
}
