package com.android.ctcf.adapter.entity;

import android.graphics.Bitmap;

/**
 * One cell of the home grid: a label and its icon.
 */
public class CommonGridViewItemBean {
	public String title;
	public Bitmap image;

	public CommonGridViewItemBean(String title, Bitmap image) {
		this.title = title;
		this.image = image;
	}
}
