package com.android.ctcf.entity;

import java.io.Serializable;

/** The answer to binding a user to a contract; handed back to the caller in an Intent. */
public class LoanNumbers implements Serializable {
	private static final long serialVersionUID = 1L;
}
