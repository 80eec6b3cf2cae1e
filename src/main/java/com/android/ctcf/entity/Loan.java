package com.android.ctcf.entity;

/** A loan application. */
public class Loan {
	public String product_name;
	public String loan_amount;
	public String loan_phase;
	public String flow_date;
	/** "1" passed, "0" refused. */
	public String flow_state;
	/** 0..4 */
	public String flow_step;
}
