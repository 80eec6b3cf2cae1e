package com.android.ctcf.entity;

/** Number of unread messages. */
public class Count {
	public int count;
}
