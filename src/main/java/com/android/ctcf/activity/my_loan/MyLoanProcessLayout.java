/*
 * A LinearLayout that inflates the loan-progress view into itself and fills it from two objects: a
 * Loan for the header texts and a LoanProcess that colors five step rows. Both setters ignore null
 * and keep the last object for their getters. The two setters touch separate views, so
 * MyLoanFragment can call them in either order.
 */
package com.android.ctcf.activity.my_loan;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.entity.Loan;
import com.android.ctcf.entity.LoanProcess;

public class MyLoanProcessLayout extends LinearLayout {
	
	private Loan loan;
	private LoanProcess loanProcess;

	
	public MyLoanProcessLayout(Context context) {
		super(context);
		init(context);
	}
	
	public MyLoanProcessLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Using this as the root attaches the inflated children directly, so findViewById on this
		// layout finds the date, amount and row ids.
		inflate(context, R.layout.my_loan_process, this);
	}
	
	public Loan getLoan() {
		return loan;
	}
	
	public void setLoan(Loan loan) {
		if(loan != null) {
			this.loan = loan;
			TextView date_Tv = (TextView) findViewById(R.id.my_loan_process_date);
			TextView amount = (TextView) findViewById(R.id.my_loan_process_amount);
			TextView phase = (TextView) findViewById(R.id.my_loan_process_phase);
			TextView name = (TextView) findViewById(R.id.my_loan_process_name);
			// A null date leaves the date text as inflated. Otherwise only the part before the
			// first space is kept, e.g. "A B" gives "A"; a value with no space is shown whole.
			if(loan.flow_date != null) {
				date_Tv.setText("申请日期：" + loan.flow_date.split(" ")[0]);
			}
			// Unlike the date, these three are set even when the value is null.
			name.setText(loan.product_name);
			amount.setText(loan.loan_amount);
			phase.setText(loan.loan_phase);
		}
	}
	
	public LoanProcess getLoanProcess() {
		return loanProcess;
	}
	
	/**
	 * Steps before flow_step get the begin circle and black text, and the row at index step is the
	 * current one. For example, step 1 marks row rl2. Step must be 0 to 4 for that index to exist.
	 */
	public void setLoanProcess(LoanProcess loanProcess) {
		if(loanProcess != null) {
			this.loanProcess = loanProcess;
			if(!TextUtils.isEmpty(loanProcess.flow_step)) {
				// A non-numeric flow_step throws NumberFormatException, which is not caught here.
				int step = Integer.valueOf(loanProcess.flow_step);
				int[] layout_ids = new int[]{R.id.rl1,R.id.rl2,R.id.rl3,R.id.rl4,R.id.rl5};
				int[] circle_ids = new int[]{R.id.img1,R.id.img2,R.id.img3,R.id.img4,R.id.img5};
				RelativeLayout rl = (RelativeLayout) findViewById(layout_ids[step]);
				int black = getResources().getColor(android.R.color.black);
				// Colors from an earlier call are never reset, so a later call with a smaller step
				// leaves the higher rows marked.
				for(int i=0;i<step;i++) {
					((ImageView)findViewById(circle_ids[i])).setBackgroundResource(R.drawable.icon_circle_begin);
					LinearLayout ll = (LinearLayout) findViewById(layout_ids[i]).findViewById(R.id.ll);
					((TextView)ll.getChildAt(0)).setTextColor(black);
					((TextView)ll.getChildAt(1)).setTextColor(black);
				}
				// Each row's ll is expected to hold two TextViews as its first children, and both
				// are recolored.
				LinearLayout ll = (LinearLayout) rl.findViewById(R.id.ll);
				// States other than "1" and "0" leave the current row as inflated, while earlier
				// rows are still marked.
				if("1".equals(loanProcess.flow_state)) {//通过
					int blue_color = getResources().getColor(R.color.text_color_6);
					((TextView)ll.getChildAt(0)).setTextColor(blue_color);
					((TextView)ll.getChildAt(1)).setTextColor(blue_color);
					((ImageView)rl.findViewById(circle_ids[step])).setBackgroundResource(R.drawable.icon_blue_circle);
				} else if("0".equals(loanProcess.flow_state)) {//失败
					int dark_red = getResources().getColor(R.color.dark_red);
					((TextView)ll.getChildAt(0)).setTextColor(dark_red);
					TextView refuseTv = (TextView) ll.getChildAt(1);
					refuseTv.setTextColor(dark_red);
					// An empty reason keeps the row's existing second text, now shown in red.
					if(!TextUtils.isEmpty(loanProcess.refuse_reason)) {
						refuseTv.setText(loanProcess.refuse_reason);
					}
					((ImageView)rl.findViewById(circle_ids[step])).setBackgroundResource(R.drawable.icon_red_circle);
				}
			}
		}
	}
}
