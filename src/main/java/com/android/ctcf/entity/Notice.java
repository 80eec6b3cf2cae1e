package com.android.ctcf.entity;

import java.util.List;

public class Notice {
	public String id;
	public String about;
	public String text;
	public String message_type;
	public String date_created;
	/** 1 once read. */
	public int is_read;

	public static class NoticeList {
		public List<Notice> data;
	}
}
