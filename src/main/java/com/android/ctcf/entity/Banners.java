package com.android.ctcf.entity;

import java.util.List;

public class Banners {
	public List<Banner> data;
}
