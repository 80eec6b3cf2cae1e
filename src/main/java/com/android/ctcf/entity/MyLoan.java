package com.android.ctcf.entity;

/**
 * type is "accountings", "small-applications" or "applications" and tells which field is filled.
 */
public class MyLoan {
	public String type;
	public Accounting accounting;
	public LoanProcess small_application;
	public Loan application;
}
