package com.android.ctcf.entity;

/** Where an application stands; a small application also carries its summary. */
public class LoanProcess {
	public String flow_state;
	public String flow_step;
	public String refuse_reason;
	public String product_name;
	public String loan_amount;
	public String loan_phase;
	public String flow_date;
}
