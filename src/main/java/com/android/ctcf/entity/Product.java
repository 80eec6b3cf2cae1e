package com.android.ctcf.entity;

import java.util.List;

public class Product {
	public String id;
	public String name;
	public String image;
	public String description;
	/** Amounts in units of unit (万元). */
	public int loan_amoun_min;
	public int loan_amoun_max;
	public String unit;
	public String phase;
	public String qualification;
	public String application_document;
	public String product_case;

	public static class ProductList {
		public List<Product> data;
	}
}
