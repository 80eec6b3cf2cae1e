package com.android.ctcf.entity;

import java.util.List;

public class News {
	public List<New> data;

	/** One news item, opened as a web page. */
	public static class New {
		public String title;
		public String date_created;
		public String url;
	}
}
