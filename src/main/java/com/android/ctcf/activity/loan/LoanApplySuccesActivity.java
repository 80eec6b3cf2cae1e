/*
 * Shows the confirmation after a loan application, copying the amount, term and phone from the
 * launching Intent into three labels. The submit button opens the user-info screen and finishes
 * this one, while the home link returns to an existing MainActivity.
 */
package com.android.ctcf.activity.loan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.more.UserInfoActivity;

public class LoanApplySuccesActivity extends BaseActivity implements View.OnClickListener {
	
	public static final String AMOUNT = "amount";
	public static final String MONTH = "month";
	public static final String PHONE = "phone";
	
	private String amountStr, monthStr, phoneStr;
	private TextView amount, month, phone, toHome;
	private Button sub;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loan_apply_success);
		// initExtra must run before initView, because initView writes the three strings that
		// initExtra fills into the labels.
		initExtra();
		initView();
		initListener();
	}

	private void initView() {
		setActionBarTitle("我要贷款");
		amount = (TextView)findViewById(R.id.loan_success_amount);
		month = (TextView)findViewById(R.id.loan_success_month);
		phone = (TextView)findViewById(R.id.loan_success_phone);
		
		toHome = (TextView)findViewById(R.id.loan_success_to_home);
		sub = (Button)findViewById(R.id.loan_success_btn);
		
		amount.setText(amountStr);
		month.setText(monthStr);
		phone.setText(phoneStr);
	}

	private void initExtra() {
		Intent it = getIntent();
		// The int extra is multiplied by 10000 and turned into text, so an extra of 3 shows
		// "30000", and a missing extra falls back to 1 and shows "10000".
		amountStr = it.getIntExtra(AMOUNT,1) * 10000 + "";
		monthStr = it.getStringExtra(MONTH);
		phoneStr = it.getStringExtra(PHONE);
	}
	
	private void initListener(){
		sub.setOnClickListener(this);
		toHome.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.loan_success_btn: 
			 startActivity(new Intent(this, UserInfoActivity.class));
			 finish();
	    	break;
		case R.id.loan_success_to_home:
			final Intent it = new Intent(this, MainActivity.class);
	    	// CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task and
	    	// removes the activities above it, this one included, instead of starting a new copy.
	    	it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(it);
			break;
		}
	}

}
