/*
 * Shared result fields; isOK holds only for status exactly 1, never for the default -1.
 */
package com.android.ctcf.activity.more.credit.bean;

public class Status {
	public int status = -1;
	public String errorMsg;
	
	public boolean isOK(){
		return status == 1;
	}
}
