/*
 * Fills the detail screen from the serialized report in the internal file "report". It maps the
 * marital-status code to a label and lists card and loan account counts from the message digests.
 * It rates credit by summing the over-90-day overdue counts. Each account row with a positive
 * count carries its digest as its tag, and a tap passes that digest to RecordActivity.
 */
package com.android.ctcf.activity.more.credit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;
import com.android.ctcf.activity.more.credit.bean.Report;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class PersonalCreditReportDetailActivity extends BaseHttpActivity implements View.OnClickListener{
	private TextView noTv,timeTv,nameTv,typeTv,idTv,weddingTv,levelTv, xykTv, fcdkTv, qtdkTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_personal_credit_report_detail);
		findViews();
	}
	private void findViews() {
		setActionBarTitle("个人信用报告");
		noTv = (TextView) findViewById(R.id.credit_personal_report_detail_no);
		timeTv = (TextView) findViewById(R.id.credit_personal_report_detail_time);
		nameTv = (TextView) findViewById(R.id.credit_personal_report_detail_name);
		typeTv = (TextView) findViewById(R.id.credit_personal_report_detail_type);
		idTv = (TextView) findViewById(R.id.credit_personal_report_detail_id);
		weddingTv = (TextView) findViewById(R.id.credit_personal_report_detail_wedding);
		levelTv = (TextView) findViewById(R.id.credit_personal_report_detail_level);

		xykTv = (TextView) findViewById(R.id.credit_personal_report_detail_xyk);
		fcdkTv = (TextView) findViewById(R.id.credit_personal_report_detail_fcdk);
		qtdkTv = (TextView) findViewById(R.id.credit_personal_report_detail_qtdk);
		readReport();
	}
	private void readReport() {
		try (FileInputStream in = openFileInput("report")) {
			ObjectInputStream inputStream = new ObjectInputStream(in);
			// Any read, cast or missing-file error falls to the catch below, leaving every field
			// blank.
			Report report = (Report) inputStream.readObject();
			if(report != null){
				Report.BaseInfo baseInfo = report.baseInfo;
				noTv.setText(baseInfo.reportNumber);
				timeTv.setText(baseInfo.reportTime);
				nameTv.setText(baseInfo.name);
				typeTv.setText(baseInfo.certificateType);
				idTv.setText(baseInfo.certificateNumber);
				String wedding = "";
				// Codes 0 to 4 map to labels; any other value leaves the text empty.
				if(baseInfo.isWedding == 0){
					wedding = "未婚";
				}else if(baseInfo.isWedding == 1){
					wedding = "已婚";
				}else if(baseInfo.isWedding == 2){
					wedding = "离婚";
				}else if(baseInfo.isWedding == 3){
					wedding = "未知";
				}else if(baseInfo.isWedding == 4){
					wedding = "丧偶";
				}
				weddingTv.setText(wedding);
				
				//判定信用等级
				int sum = 0;
				if(report.messageDigest != null){
					for(Report.MessageDigest m : report.messageDigest){
						// Every digest adds to the sum, including ones whose type matches no case
						// below.
						sum += m.over90daysOverdueNumber;
						// Type 1 is shown in cards, types 2 and 3 in loan counts; a row stays
						// inert when its count is zero or negative.
						switch (m.type) {
						case 1:
							if(m.accountNumber > 0){
								xykTv.setText(m.accountNumber+"张");
								View row = findViewById(R.id.credit_personal_report_detail_xyk_ll);
								row.setOnClickListener(this);
								// The tag carries the digest to onClick, which reads it back
								// instead of searching the report again.
								row.setTag(m);
							}
							break;
						case 2:
							if(m.accountNumber > 0){
								fcdkTv.setText(m.accountNumber+"笔");
								View row = findViewById(R.id.credit_personal_report_detail_fcdk_ll);
								row.setOnClickListener(this);
								row.setTag(m);
							}
							break;
						case 3:
							if(m.accountNumber > 0){
								qtdkTv.setText(m.accountNumber+"笔");
								View row = findViewById(R.id.credit_personal_report_detail_qtdk_ll);
								row.setOnClickListener(this);
								row.setTag(m);
							}
							break;

						default:
							break;
						}
					}
				}
				// A sum of 0 or less is the best grade, 1 the second, 2 to 5 the third, and 6 or
				// more the worst. For example, digests with 0, 2 and 1 late payments sum to 3,
				// giving the third grade.
				if(sum <= 0){
					levelTv.setText("优");
				}else if(sum <= 1){
					levelTv.setText("良好");
				}else if(sum <= 5){
					levelTv.setText("堪忧");
				}else{
					levelTv.setText("极差");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credit_personal_report_detail_xyk_ll:
		case R.id.credit_personal_report_detail_fcdk_ll:
		case R.id.credit_personal_report_detail_qtdk_ll:
			Report.MessageDigest m = (Report.MessageDigest) v.getTag();
			Intent intent = new Intent(this, RecordActivity.class);
			// Sent as a Serializable extra, matching the getSerializableExtra call in
			// RecordActivity.
			intent.putExtra("MessageDigest", m);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
