package com.android.ctcf.entity;

/**
 * key_type tells what key opens: 1 promotion id, 2 product id, 3 about us, 4 phone number, 5 web url.
 */
public class Banner {
	public String image;
	public String key;
	public String key_type;
}
