/*
 * Serializable bean for a credit report: base details, analysis data with card records, and lists
 * of digests and details whose items nest down to key/value pairs. Each nested type is a
 * non-static inner class, so serializing one also writes the enclosing Report.
 */
package com.android.ctcf.activity.more.credit.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Status does not implement Serializable, so status and errorMsg are not written; on
 * deserialization Status's initializer runs again and status comes back as -1.
 */
public class Report extends Status implements Serializable {

	/**
	 * Fixed so serialized copies stay readable after compatible class changes; changing it makes
	 * earlier serialized data fail to load.
	 */
	private static final long serialVersionUID = -3813940356110658199L;

	public BaseInfo baseInfo;
	public AnalysisData analysisData;
	public ArrayList<MessageDigest> messageDigest;
	public ArrayList<MessageDetail> messageDetail;

	public class BaseInfo implements Serializable {

		private static final long serialVersionUID = -2521512897844683351L;

		public String queryTime;
		public String name;
		public String certificateType;
		public String certificateNumber;
		public String reportTime;
		public String reportNumber;

		public int isWedding;
	}

	public class AnalysisData implements Serializable {

		private static final long serialVersionUID = 7432570981316936853L;

		public String creditReportLoanDetail;

		public ArrayList<CreditReportCard> creditReportCard;
	}

	public class CreditReportCard implements Serializable {

		private static final long serialVersionUID = -7400891895039650138L;

		public String status;
		public String endDate;
		public int lineUsedOfCredit;
		public String dateOfIssueCard;
		public double lineOfCredit;
		public String organizationOfIssueCard;
		public int dueAmount;
		public int dueAmountFiveyear;
		public int dueAmountSixtyday;
		public int dueAmountNinetyday;
		public String currency;
		public String typeOfCard;
	}

	public class MessageDigest implements Serializable {
		
		private static final long serialVersionUID = -5631556746134181367L;
		
		public int type;
		public int accountNumber;
		public int guaranteesnumber;
		public int notSettleNumber;
		public int overdueNumber;
		public int over90daysOverdueNumber;
	}

	public class MessageDetail implements Serializable {
		
		private static final long serialVersionUID = -7026988554081507345L;
		
		public int type;
		public ArrayList<Detail> detail;
	}

	public class Detail implements Serializable {
		
		private static final long serialVersionUID = -8973723132780693719L;
		
		public String desc;
		public ArrayList<PersionCreditReportItem> persionCreditReportItem;
	}

	public class PersionCreditReportItem implements Serializable {
		
		private static final long serialVersionUID = 3806580746159001372L;
		
		public String key;
		public String value;
	}
}
