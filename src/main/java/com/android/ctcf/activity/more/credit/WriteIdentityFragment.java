/*
 * Collects the account holder's name and identity number for credit registration, checks them and
 * hands them to the host RegisterActivity. onAttach narrows the base class's host reference,
 * onCreateView wires the views and click listener, and onClick either opens the agreement screen
 * or, once every check passes, saves the number and calls the host's nextStep.
 */
package com.android.ctcf.activity.more.credit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpFragment;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.util.Util;
import com.android.ctcf.widget.CleanableEditText;

/**
 * 征信注册-填写身份证号页
 */
public class WriteIdentityFragment extends BaseHttpFragment implements
		View.OnClickListener {
	/**
	 * Hides the base class's field of the same name; the host must be a RegisterActivity or the
	 * cast in onAttach throws ClassCastException.
	 */
	private RegisterActivity activity;
	private CleanableEditText name_Edt;
	private CleanableEditText identity_No_Edt;
	private Spinner spinner;
	private CheckBox checkbox;
	private Button next_Btn;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads super.activity, which BaseHttpFragment.onAttach assigns, so this must stay after
		// the super call.
		this.activity = (RegisterActivity) super.activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_credit_register_write_identity, container,
				false);
		TextView protocol_Tv = (TextView) view
				.findViewById(R.id.fragment_credit_register_write_identity_protocol);
		protocol_Tv.setOnClickListener(this);
		name_Edt = (CleanableEditText) view
				.findViewById(R.id.credit_register_username);
		identity_No_Edt = (CleanableEditText) view
				.findViewById(R.id.credit_register_identity_no);
		next_Btn = (Button) view
				.findViewById(R.id.fragment_credit_register_write_identity_next_btn);
		next_Btn.setOnClickListener(this);

		spinner = (Spinner) view.findViewById(R.id.credit_register_spinner);
		// A single entry, so the spinner offers only one document type.
		String idTypes[] = { "身份证" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, idTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		checkbox = (CheckBox) view
				.findViewById(R.id.fragment_credit_register_write_identity_checkbox);

		SpannableStringBuilder builder = new SpannableStringBuilder("我已阅读并同意《服务协议》");
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
		// Indexes 8 to 12, end exclusive, cover the four characters between the 《 and 》 brackets,
		// so only the agreement name turns blue.
		builder.setSpan(blueSpan, 8, 12,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		protocol_Tv.setText(builder);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_credit_register_write_identity_protocol:
			startActivity(new Intent(activity, RegisterProtocolActivity.class));
			break;
		case R.id.fragment_credit_register_write_identity_next_btn:
			// The trimmed inputs are written to the host before validation, so its name and no
			// fields hold the latest text even when a check fails.
			activity.name = name_Edt.getText().toString().trim();
			activity.no = identity_No_Edt.getText().toString().trim();
			// Checks run in order name, number, agreement box; the first failure shows its toast
			// and returns without advancing.
			if (TextUtils.isEmpty(activity.name)) {
				showToast("请输入开户人姓名");
				return;
			}
			if (!Util.isIdentityCardValid(activity.no)) {
				showToast("请输入有效的证件号码");
				return;
			}
			if (!checkbox.isChecked()) {
				showToast("请阅读并同意《服务协议》");
				return;
			}
			// The number is saved under the key credit_id_card only after all three checks pass.
			SharePreferenceHelper.getInstance(activity).put("credit_id_card",
					activity.no);
			activity.nextStep();
			break;

		default:
			break;
		}
	}
}
