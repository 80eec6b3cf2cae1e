package com.android.ctcf.entity;

import java.util.List;

public class Promotion {
	public String id;
	public String title;
	public String content;
	public String image;
	public String date_created;

	public static class PromotionList {
		public List<Promotion> data;
	}
}
