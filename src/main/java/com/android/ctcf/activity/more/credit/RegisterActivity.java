/*
 * Hosts a three-step registration flow in R.id.container. It starts with the identity fragment,
 * and nextStep moves forward one step at a time. Each step swaps in the next fragment and lights
 * up the matching lines and icon in the step indicator layout.
 */
package com.android.ctcf.activity.more.credit;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;

public class RegisterActivity extends BaseHttpActivity{
	private final int STEP_ONE = 1;
	private final int STEP_TWO = 2;
	private final int STEP_THREE = 3;
	/**
	 * Starts at step one; nextStep increments before switching, so the first call shows step two,
	 * and calls after step three change nothing.
	 */
	private int curStep = STEP_ONE;
	
	private LinearLayout step_ll;
	
	public String no; 
	public String name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_register);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("征信中心注册");
		// Shows the first step's fragment at creation; later steps replace it in the same
		// container.
		getSupportFragmentManager().beginTransaction().replace(R.id.container,new WriteIdentityFragment(),"").commit();
		step_ll = (LinearLayout) findViewById(R.id.credit_register_step_ll);
	}
	
	public void nextStep(){
		curStep++;
		switch (curStep) {
		case STEP_TWO:
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new AddUserInfoFragment(),"").commit();
			//点亮第一条橙色线
			step_ll.getChildAt(2).setBackgroundResource(R.drawable.orange_line);
			//设置第二个图标为高亮
			((ImageView)step_ll.getChildAt(3)).setImageResource(R.drawable.two_step_bright);
			break;
		case STEP_THREE:
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new RegisterSuccessFragment(),"").commit();
			// Children alternate lines and icons: indexes 4 and 6 are lines, 5 is the third icon,
			// so the layout needs at least seven children in this order.
			step_ll.getChildAt(4).setBackgroundResource(R.drawable.orange_line);
			step_ll.getChildAt(6).setBackgroundResource(R.drawable.orange_line);
			((ImageView)step_ll.getChildAt(5)).setImageResource(R.drawable.third_step_bright);
			break;

		default:
			break;
		}
	}
}
