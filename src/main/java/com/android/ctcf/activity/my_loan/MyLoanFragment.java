/*
 * Shows the signed-in user's current loan. On first view creation it checks the stored account's
 * phone, ID number and name, then posts them to the loan lookup endpoint. It switches between a
 * progress bar, a no-result panel, a repayment-detail layout and an application-process layout
 * depending on the response type. The inflated root is cached in parent, so later onCreateView
 * calls reuse it without a new request. Reloads happen only through the action-bar refresh button,
 * or after the user returns from the profile screen with RESULT_OK. The link in the no-result
 * panel opens that profile screen, which leads back to a fresh lookup.
 */
package com.android.ctcf.activity.my_loan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseFragment;
import com.android.ctcf.activity.more.UserInfoActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.entity.Loan;
import com.android.ctcf.entity.LoanProcess;
import com.android.ctcf.entity.MyLoan;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanNewRequest;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLoanFragment extends BaseFragment implements
		MyActionBar.OnActionBarMenuClickListener {

	/**
	 * Besides the empty-state message, this panel holds the link text that opens the profile
	 * screen.
	 */
	private RelativeLayout no_result_layout;
	private ProgressBar progressBar;
	private RelativeLayout parent;
	private MyLoanProcessLayout processLayout;
	private MyLoanDetailLayout detailLayout;
	private Account account;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here and re-read in onActivityResult after a profile edit; getMyLoan takes all
		// request fields from its user info.
		account = MyApplication.getAccount(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating and requesting happen once per fragment instance; when the view is recreated,
		// the cached root comes back with whatever state it last showed.
		if(parent == null) {
			parent = (RelativeLayout) inflater.inflate(R.layout.fragment_my_loan, container, false);
			findViews(parent);
			getMyLoan();
		}
		return parent;
	}
	
	/**
	 * Detaches the cached root from its old container so the next onCreateView can return it
	 * again, because Android refuses to add a view that still has a parent.
	 */
	@Override
	public void onDestroyView() {
		((ViewGroup)parent.getParent()).removeView(parent);
		super.onDestroyView();
	}
	
	private void findViews(View view) {
		no_result_layout = (RelativeLayout) view.findViewById(R.id.fragment_my_loan_no_info_rl);
		TextView tv = (TextView) no_result_layout.findViewById(R.id.fragment_my_loan_add_info);
		String text = "注：若您已有贷款但未查询到，可以点击此处信息更改更新信息或致电客服询问";
		SpannableString ss = new SpannableString(text);
		// Offsets 20 to 24 cover the four characters 信息更改 (indices 20 to 23), so only that phrase
		// is underlined and colored; if the text changes, both spans' offsets must change with it.
		ss.setSpan(new UnderlineSpan(), 20, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_red)), 20, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		// The whole TextView is clickable, not just the highlighted span.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoBind();
			}
		});
		processLayout = (MyLoanProcessLayout) view.findViewById(R.id.fragment_my_loan_process);
		detailLayout = (MyLoanDetailLayout) view.findViewById(R.id.fragment_my_loan_detail);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume so the action-bar button calls back into this fragment's
		// onClick.
		activity.setActionBarMenuImage(R.drawable.action_bar_refresh_selector, this);
	}
	
	

	private void getMyLoan() {
		// All three fields are required; if any is empty, no request is sent and the no-result
		// panel is shown.
		if(TextUtils.isEmpty(account.getUserInfo().telephone)
				|| TextUtils.isEmpty(account.getUserInfo().id_card_no)
				|| TextUtils.isEmpty(account.getUserInfo().name)) {
			showNoResult();
			return;
		}
		showProgress();
		// The body is nested as {"data":{...}}, serialized, and sent as the single form field
		// post_req_json.
		JSONObject obj = new JSONObject();
		JSONObject param = new JSONObject();
		try {
			param.put("type", "myloan");
			param.put("telephone", account.getUserInfo().telephone);
			param.put("id_card_no", account.getUserInfo().id_card_no);
			// Concatenating with an empty string sends the ID type as a string, e.g. 1 becomes
			// "1".
			param.put("id_card_type", account.getUserInfo().id_card_type+"");
			param.put("name", account.getUserInfo().name);
			obj.put("data", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("post_req_json", obj.toString()));
		sendNewVolleyRequest(new LoanNewRequest<MyLoan>(getActivity(), HttpUrl.MY_LOAN, postParams, new LoanRequest.LoanListener<MyLoan>() {
			@Override
			public void onResponse(MyLoan myloan) {
				// A null response and a response with an empty type both count as no loan found.
				if(myloan != null) {
					if(!TextUtils.isEmpty(myloan.type)) {
						progressBar.setVisibility(View.GONE);
						no_result_layout.setVisibility(View.GONE);
						if("accountings".equals(myloan.type)) {	//台账表详细信息页面
							detailLayout.setAccounting(myloan.accounting);
							detailLayout.setVisibility(View.VISIBLE);
							processLayout.setVisibility(View.GONE);
						} else if("small-applications".equals(myloan.type)) {
							processLayout.setVisibility(View.VISIBLE);
							detailLayout.setVisibility(View.GONE);
							processLayout.setLoanProcess(myloan.small_application);
							// Small applications carry no Loan object, so one is built from four
							// of their fields for the header; the small application itself
							// supplies the step data.
							myloan.application = new Loan();
							myloan.application.loan_amount = myloan.small_application.loan_amount;
							myloan.application.loan_phase = myloan.small_application.loan_phase;
							myloan.application.product_name = myloan.small_application.product_name;
							myloan.application.flow_date = myloan.small_application.flow_date;
							processLayout.setLoan(myloan.application);//申请详细信息
						} else if("applications".equals(myloan.type)) { //申请表详细信息页面
							processLayout.setLoan(myloan.application);//申请详细信息
							// For full applications the step data lives on the Loan, so a
							// LoanProcess is built from its flow_state and flow_step;
							// refuse_reason is not copied.
							LoanProcess process = new LoanProcess();
							process.flow_state = myloan.application.flow_state;
							process.flow_step = myloan.application.flow_step;
							processLayout.setLoanProcess(process);
							processLayout.setVisibility(View.VISIBLE);
							detailLayout.setVisibility(View.GONE);
						} else {
							// For an unknown type, showProgress already hid both layouts and the
							// branch above hid the other two views, so only the toast appears.
							showToast("返回数据异常");
						}
					} else {
						showNoResult();
					}
				} else {
					showNoResult();
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				// The no-result panel follows the error so the user can still reach the profile
				// link.
				handleResponseErr(error, "查询失败");
				showNoResult();
			}
		}, MyLoan.class), false);
	}
	
	private void showNoResult() {
		progressBar.setVisibility(View.GONE);
		no_result_layout.setVisibility(View.VISIBLE);
		detailLayout.setVisibility(View.GONE);
		processLayout.setVisibility(View.GONE);
	}
	
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		no_result_layout.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		processLayout.setVisibility(View.GONE);
	}
	
	private void gotoBind() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		Intent intent = new Intent(getActivity(), UserInfoActivity.class);
		intent.putExtra("band", true);
		// onActivityResult does not check request code 0.
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The title is reset on every return from the profile screen, whatever the result.
		setActionBarTitle("我的贷款");
		// Only RESULT_OK triggers a reload, and the account is re-read first so the edited fields
		// are sent.
		if(resultCode == Activity.RESULT_OK) {
			account = MyApplication.getAccount(activity);
			getMyLoan();
		}
	}

	@Override
	public void onClick(View v) {
		getMyLoan();
	}

}
