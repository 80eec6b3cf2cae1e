package com.android.ctcf.entity;

import java.util.List;

public class Store {
	public String name;
	public String address;
	public String telephone;
	public double latitude;
	public double longitude;

	public static class StoreList {
		public List<Store> data;
	}
}
