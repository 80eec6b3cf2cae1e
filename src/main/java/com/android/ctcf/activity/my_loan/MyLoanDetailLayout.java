/*
 * Shows one loan's Accounting record inside a LinearLayout that inflates its own content.
 * setAccounting fills every text view from the record. It sums the listed periods into the amount
 * due, and turns acount_status into a status label plus a days-left or overdue text. It also wires
 * the detail link to showDialog. The per-period sums are kept as PeriodAmount rows, and MyAdapter
 * lists them in a dialog that is built once per record and cached in the dialog field. Until
 * setAccounting gets a non-null record, the detail link has no listener.
 */
package com.android.ctcf.activity.my_loan;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.entity.Accounting;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyLoanDetailLayout extends LinearLayout {
	private Accounting accounting;
	/**
	 * Two fixed decimals, e.g. 1234.5 becomes "1234.50"; the adapter's rows use the same instance.
	 */
	DecimalFormat fmt = new DecimalFormat("0.00");
	private Dialog dialog;
	public MyLoanDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyLoanDetailLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Passing this as the root attaches the inflated children to this view, which is why
		// findViewById works on the layout itself.
		inflate(context, R.layout.my_loan_detail, this);
	}

	public Accounting getAccounting() {
		return accounting;
	}

	public void setAccounting(Accounting accounting) {
		this.accounting = accounting;
		// A null record is stored but leaves every view and the old listener as they were.
		if (accounting != null) {
			TextView name = (TextView) findViewById(R.id.my_loan_detail_name);
			TextView ammount = (TextView) findViewById(R.id.my_loan_detail_ammount);
			TextView state = (TextView) findViewById(R.id.my_loan_detail_state);
			TextView date = (TextView) findViewById(R.id.my_loan_detail_date);// 上面的"还有xx天"
			TextView contract_No= (TextView) findViewById(R.id.my_loan_detail_contract_No);// 合同编号：xxxx
			TextView contract_ammount = (TextView) findViewById(R.id.my_loan_detail_contract_ammount);// 合同金额
			TextView giveMoney_date= (TextView) findViewById(R.id.my_loan_detail_contract_givemoney_date);// 放款日期
			TextView repayment_account = (TextView) findViewById(R.id.my_loan_detail_repayment_account);// 还款银行账号
			TextView repayment_name = (TextView) findViewById(R.id.my_loan_detail_repayment_name);// 还款户名
			TextView advance_repayment_money = (TextView) findViewById(R.id.my_loan_detail_advance_repayment_money);// 提前还款金额
			TextView money_detail=(TextView) findViewById(R.id.my_loan_detail_money_detail);
			TextView repay_date=(TextView) findViewById(R.id.my_loan_detail_repay_date);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);

			if (!TextUtils.isEmpty(accounting.product_name)) {
				name.setText(accounting.product_name);
			}
			final List<PeriodAmount> perList=new ArrayList<PeriodAmount>();
			double sumMoney=0;
			if (accounting.periods != null && !accounting.periods.isEmpty()) {
				String nameText = name.getText().toString();
				if (!TextUtils.isEmpty(nameText)) {
					// Appends the first listed period over the total count, e.g. name "A", first
					// period 3 and period_num 12 give "A3/12期"; skipped when the name is empty.
					name.setText(nameText+accounting.periods.get(0).period+"/"+accounting.period_num+"期");
				}
				
				for(int i=0;i<accounting.periods.size();i++){
					Accounting.Period p=accounting.periods.get(i);
					PeriodAmount periodAmount=new PeriodAmount();
					periodAmount.period=p.period;
					// Example: periods with principal 1000 and interest 50 and no fees, and 1000,
					// 50 plus penalty 20 and service fee 5, give rows 1050/0 and 1050/25 and a
					// total of 2125.00.
					periodAmount.principalInterest=p.principal+p.interest;
					periodAmount.penaltyAndServiceFee=p.o_penalty+p.o_service_fee;
					sumMoney+=periodAmount.principalInterest+periodAmount.penaltyAndServiceFee;
					perList.add(periodAmount);
				}
				
				ammount.setText(fmt.format(sumMoney)+"");
			}

			if (!TextUtils.isEmpty(accounting.acount_status)) {
				final String[] status = { "", "正常还款", "逾期", "逾期", "逾期",
						"逾期", "逾期", "逾期", "逾期" };
				// acount_status must be a numeric string from 0 to 8 to index the labels; 1 is
				// normal repayment and 2 to 8 are overdue.
				int index = Integer.valueOf(accounting.acount_status);
				state.setText(status[index]);
				switch (index) {
				case 1:
					try {
						Date repayDayDate = format.parse(accounting.repay_day);
						Calendar calendar = Calendar.getInstance(Locale.CHINA);
						// Today is formatted and re-parsed so both dates sit at midnight, and the
						// millisecond gap divided by a day counts whole days, e.g. a repay day
						// three days ahead shows 3.
						Date now = format.parse(format.format(calendar
								.getTime()));
						int bettwenDay = (int) ((repayDayDate.getTime() - now
								.getTime()) / 86400000);
						date.setText("还有" + bettwenDay + "天");
					} catch (ParseException e) {
						e.printStackTrace();
					}

					break;

				default:
					if (accounting.periods != null
							&& !accounting.periods.isEmpty()) {
						int size = accounting.periods.size();
						if (size > 1) {
							// With several overdue periods, months overdue is first minus last
							// period plus one, e.g. periods 5, 4 and 3 give 3.
							date.setText("已逾期"
									+ (accounting.periods.get(0).period - accounting.periods
											.get(size - 1).period + 1) + "个月");
						} else {
							try {
								Date repayDayDate = format
										.parse(accounting.repay_day);
								Calendar calendar = Calendar
										.getInstance(Locale.CHINA);
								Date now = format.parse(format.format(calendar
										.getTime()));
								int bettwenDay = 0;
								if (now.after(repayDayDate)) {
									bettwenDay = (int) ((now.getTime() - repayDayDate
											.getTime()) / 86400000);
								} else {
									
									// If the repay day has not come yet, the overdue days run from
									// the same day one month earlier, e.g. a repay day 10 days
									// ahead in a 30-day month gives 20.
									Calendar reDate = Calendar
											.getInstance(Locale.CHINA);
									reDate.setTime(repayDayDate);
									reDate.add(Calendar.MONTH, -1);
									//上个月
									bettwenDay = (int) ((now.getTime() - reDate.getTime().getTime()) / 86400000);
								}
								date.setText("已逾期" + bettwenDay + "天");
							} catch (ParseException e) {
								e.printStackTrace();
							}

						}
					}
					// Every status other than 1 paints the header and the state text red.
					int red = getResources().getColor(R.color.red);
					findViewById(R.id.my_loan_detail_ll_top).setBackgroundColor(
							red);
					state.setTextColor(red);
					break;
				}
			}
			repay_date.setText("还款日："+accounting.repay_day);
			contract_ammount.setText("¥" + fmt.format(accounting.contract_amount));
			contract_No.setText("合同编号：" + accounting.contract_no);

			if (!TextUtils.isEmpty(accounting.bank_account)) {
				repayment_account.setText(accounting.bank_account);
			} else {
				repayment_account.setText("无");
			}
			if (!TextUtils.isEmpty(accounting.bank_account_name)) {
				repayment_name.setText(accounting.bank_account_name);
			} else {
				repayment_name.setText("无");
			}
			advance_repayment_money.setText(fmt.format(accounting.early_clear_amount)
					+ "元");
			
			giveMoney_date.setText(accounting.lend_date);
			
			// The anonymous listener can only capture a final copy of the running sum.
			final double totalMoney=sumMoney;
			// The dialog of earlier data is dropped, so the next tap builds it from this data.
			dialog = null;
			money_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(perList,totalMoney);
				}
			});
			
		}
	}
	
	/**
	 * Shows the per-period breakdown and does nothing for an empty list. The dialog is built on the
	 * first call after setAccounting and shown again by later calls.
	 */
	private void showDialog(final List<PeriodAmount> perList,final double totalMoney){
		
		if(perList==null|| perList.isEmpty()){
			return;
		}
		
		if(dialog==null){
			dialog =new Dialog(getContext(),R.style.Dialog_detail);
			dialog.setCanceledOnTouchOutside(true);
			// With a null root the view gets no parent layout params, so the dialog's content view
			// supplies its sizing.
			View view=LayoutInflater.from(getContext()).inflate(R.layout.my_loan_detail_dialog, null);
			ListView listview=(ListView) view.findViewById(R.id.listview);
			TextView total=(TextView) view.findViewById(R.id.total_amount);
			total.setText(fmt.format(totalMoney)+"");
			listview.setAdapter(new MyAdapter(perList));
			view.findViewById(R.id.btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing keeps the dialog object, so the next showDialog only calls show.
					dialog.dismiss();
				}
			});
			
			dialog.setContentView(view);
			
		}
		dialog.show();
		
	}
	
	/**
	 * One row of the breakdown: the period number, principal plus interest, and penalty plus
	 * service fee.
	 */
	class PeriodAmount{
		public int period;
		public double principalInterest;
		public double penaltyAndServiceFee;
	}
	
	/**
	 * The rows come from the list by position alone; getItem and getItemId return fixed
	 * placeholder values.
	 */
	class MyAdapter extends BaseAdapter{
		private List<PeriodAmount> pers;
		
		public MyAdapter(List<PeriodAmount> pers) {
			this.pers=pers;
		}
		
		@Override
		public int getCount() {
			return pers==null?0:pers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder{
			TextView tv1;
			TextView tv2;
			TextView tv3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view=null;
			// Recycled rows keep their ViewHolder in the tag, so the three text views are looked
			// up once per inflated row.
			if(convertView==null){
				holder=new ViewHolder();
				view=LayoutInflater.from(getContext()).inflate(R.layout.my_loan_detail_dialog_listview_item, null, false);
				holder.tv1=(TextView) view.findViewById(R.id.tv1);
				holder.tv2=(TextView) view.findViewById(R.id.tv2);
				holder.tv3=(TextView) view.findViewById(R.id.tv3);
				view.setTag(holder);
			}else{
				view=convertView;
				holder=(ViewHolder) view.getTag();
			}
			PeriodAmount p=pers.get(position);
			// Labels the period with the "期" suffix and shows both amounts with two decimals.
			holder.tv1.setText(p.period+"期");
			holder.tv2.setText(fmt.format(p.principalInterest));
			holder.tv3.setText(fmt.format(p.penaltyAndServiceFee));
			return view;
		}
	}
	
}
