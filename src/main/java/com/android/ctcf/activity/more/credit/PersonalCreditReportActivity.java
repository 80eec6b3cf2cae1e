/*
 * Shows a summary of the cached credit report: the stored login name, the report number and the
 * report date. The number and date are read from the internal file "report". Tapping the summary
 * opens the detail screen. The delete button asks for confirmation, then removes the file and
 * clears that user's answered flag, so the next login leads back to question answering.
 */
package com.android.ctcf.activity.more.credit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;
import com.android.ctcf.activity.more.credit.bean.Report;
import com.android.ctcf.dialog.CustomDialog;
import com.android.ctcf.util.SharePreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class PersonalCreditReportActivity extends BaseHttpActivity implements View.OnClickListener{
	private TextView loginNameTv,noTv,timeTv;
	private Button deleteBtn;
	/**
	 * Held after readReport so the report stays available while the activity lives; null if
	 * reading failed.
	 */
	private Report report;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_personal_credit_report);
		findViews();
	}

	private void findViews() {
		setActionBarTitle("个人信用报告");
		loginNameTv = (TextView) findViewById(R.id.credit_personal_credit_report_loginname);
		loginNameTv.setText(SharePreferenceHelper.getInstance(this).getString("credit_login_name", ""));
		
		noTv = (TextView) findViewById(R.id.credit_personal_credit_report_no);
		timeTv = (TextView) findViewById(R.id.credit_personal_credit_report_time);
		
		deleteBtn = (Button) findViewById(R.id.credit_personal_credit_report_delete);
		deleteBtn.setOnClickListener(this);
		
		readReport();
	}
	
	private void readReport() {
		// Any failure, including a missing file, is only logged; the texts stay empty and the
		// summary row never becomes clickable.
		try (FileInputStream in = openFileInput("report")) {
			ObjectInputStream inputStream = new ObjectInputStream(in);
			report = (Report) inputStream.readObject();
			if(report != null){
				View rl = findViewById(R.id.credit_personal_credit_report_rl);
				// The listener is attached only after a report is read, so the detail screen can
				// only be opened when one exists.
				rl.setOnClickListener(this);
				noTv.setText(report.baseInfo.reportNumber);
				// Keeps the part before the first space, e.g. "2020.01.02 10:00:00" shows as
				// "2020.01.02".
				timeTv.setText(report.baseInfo.reportTime.split(" ")[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credit_personal_credit_report_rl:
			startActivity(new Intent(this, PersonalCreditReportDetailActivity.class));
			break;
		case R.id.credit_personal_credit_report_delete:
			CustomDialog.Builder builder = new CustomDialog.Builder(PersonalCreditReportActivity.this);  
            builder.setMessage("确认删除该报告？");  
            builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {  
               @Override  
               public void onClick(DialogInterface dialog, int which) {  
            	   // The report file is removed first, then the answered flag is reset under the
            	   // stored login name, matching the key LoginActivity checks.
            	   deleteReport();
            	   String name = SharePreferenceHelper.getInstance(PersonalCreditReportActivity.this).getString("credit_login_name", "");
            	   SharePreferenceHelper.getInstance(PersonalCreditReportActivity.this).putBoolean(name, false);
                   dialog.dismiss();  
                   finish();
               }  
           });  
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
            builder.create().show();  
			break;

		default:
			break;
		}
	}
	
	private void deleteReport(){
		File file = new File(getFilesDir()+File.separator+"report");
		file.delete();
	}
}
