package com.android.ctcf.entity;

import java.util.List;

/** The ledger of a granted loan. */
public class Accounting {
	public String product_name;
	public String contract_no;
	public double contract_amount;
	public String lend_date;
	/** Next repay day, yyyy-MM-dd. */
	public String repay_day;
	/** 1 normal, 2..8 overdue. */
	public String acount_status;
	public int period_num;
	public String bank_account;
	public String bank_account_name;
	public double early_clear_amount;
	/** The periods due. */
	public List<Period> periods;

	public static class Period {
		public int period;
		public double principal;
		public double interest;
		public double o_penalty;
		public double o_service_fee;
	}
}
