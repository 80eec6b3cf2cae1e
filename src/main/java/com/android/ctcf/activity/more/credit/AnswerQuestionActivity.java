/*
 * Fetches multiple-choice questions for the login name passed in the intent, shows them one at a
 * time as radio buttons built at run time, and runs a ten-minute countdown that blocks navigation
 * when it ends. Each chosen option is written back into its Question object, so the same Questions
 * instance that submitAnswer turns into the request body carries the answers. onCreate also
 * queries the report status, and on the last question that status decides between submitting and
 * closing. A successful submit opens IdentityVerificationActivity with after_answer set and stores
 * a true flag under the saved login name.
 */
package com.android.ctcf.activity.more.credit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.more.credit.base.BaseHttpActivity;
import com.android.ctcf.activity.more.credit.bean.Questions;
import com.android.ctcf.activity.more.credit.bean.Status;
import com.android.ctcf.activity.more.credit.http.CreditRequest;
import com.android.ctcf.dialog.CustomDialog;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionActivity extends BaseHttpActivity implements
		View.OnClickListener {
	private Button nextBtn;// 下一题
	private Button previousBtn;// 上一题
	private RadioGroup radioGroup;
	private TextView titleTv;// 问题
	private TextView daojishiTv;// 倒计时
	private TextView tipTv;// 提示语

	/**
	 * Same list as response.persionCreditQuestion; it stays null until the question request
	 * succeeds, so the next button returns early until then.
	 */
	private ArrayList<Questions.Question> questions;//问题列表

	private Questions response;//Questions实例

	private CountDownTimer countDownTimer;//倒计时计时器

	private DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Stays -1 until the status query answers, and stays -1 if that query fails; the default case
	 * in onClick then still submits.
	 */
	private int status = -1;//信用报告报告状态

	private String loginName;//登录用户名

	/**
	 * Cleared each time a question is drawn and set by the radio group listener; the next button
	 * refuses to advance while it is false.
	 */
	private boolean hasChecked;//是否选择了备选答案中的一项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_answer_question);
		findViews();
		getQuestions();
		queryReportStatus();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	private void findViews() {
		setActionBarTitle("获取身份验证码");
		// Must be read before getQuestions runs in onCreate, because that request body includes
		// loginName.
		loginName = getIntent().getStringExtra("loginName");
		radioGroup = (RadioGroup) findViewById(R.id.credit_answer_question_radiogroup);
		nextBtn = (Button) findViewById(R.id.credit_answer_question_next_btn);
		previousBtn = (Button) findViewById(R.id.credit_answer_question_previous_btn);
		nextBtn.setOnClickListener(this);
		previousBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.credit_answer_question_title);
		tipTv = (TextView) findViewById(R.id.credit_answer_question_tip);
		daojishiTv = (TextView) findViewById(R.id.credit_answer_question_daojishi);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credit_answer_question_previous_btn:
			// 上一题
			createQuestionUI(questions.get(--curQuestionIndex));
			nextBtn.setText("下一题");
			if (curQuestionIndex == 0)
				previousBtn.setVisibility(View.GONE);
			break;
		case R.id.credit_answer_question_next_btn:
			if (questions == null)
				return;
			if (!hasChecked) {
				showToast("请选择其中一项");
				return;
			}
			if (curQuestionIndex == questions.size() - 1) {
				// 最后一题：除报告处理中（状态3）外，均提交答案
				switch (status) {
				case 0:// 提交答案
					submitAnswer();
					break;
				case 1:// 提交答案
					submitAnswer();
					break;
				case 2:// 提交答案
					submitAnswer();
					break;
				case 3:// 当前用户个人信用报告处理中
					showLongToast("当前用户个人信用报告处理中");
					// Writes true under a key equal to the saved login name, the same flag a
					// successful submit sets.
					SharePreferenceHelper.getInstance(this)
							.putBoolean(
									SharePreferenceHelper.getInstance(this)
											.getString("credit_login_name",""),
									true);
					finish();
					break;
				case 4:// 提交答案
					submitAnswer();
					break;
				case 5:// 提交答案
					submitAnswer();
					break;
				default://status没有值：提交答案
					submitAnswer();
					break;
				}
			} else {
				// This branch runs only when the index is below size - 1, so after the increment
				// the bounds check always passes.
				curQuestionIndex++;
				if (curQuestionIndex < questions.size()) {
					createQuestionUI(questions.get(curQuestionIndex));
					previousBtn.setVisibility(View.VISIBLE);
				}
				// Reaching the last index relabels the button as submit; going back restores the
				// next-question label.
				if (curQuestionIndex == questions.size() - 1)
					nextBtn.setText("提交");
			}
		}
	}

	/**
	 * Starts at 0, so the first response shows the first question.
	 */
	private int curQuestionIndex;// 当前问题的序号

	/**
	 * 获取问题
	 */
	private void getQuestions() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("verificationMethod", "2");
			obj.put("creditMehtod", "21");
			obj.put("loginName", loginName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CreditRequest<Questions> request = new CreditRequest<Questions>(this,
				HttpUrl.CREDIT_QUESTION, obj,
				new LoanRequest.LoanListener<Questions>() {

					@Override
					public void onResponse(Questions response) {
						if (response.isOK()) {
							AnswerQuestionActivity.this.response = response;
							questions = response.persionCreditQuestion;
							if (questions == null || questions.isEmpty())
								return;
							// curQuestionIndex is still 0 here, so the first question is shown.
							createQuestionUI(questions.get(curQuestionIndex));//默认显示问题的第一项
							final Calendar calendar = Calendar
									.getInstance(Locale.CHINA);
							// 10分钟答题倒计时
							calendar.set(Calendar.MINUTE, 10);
							calendar.set(Calendar.SECOND, 0);
							// 10 * 60 * 1000 = 600000 ms in total, with one tick every 1000 ms.
							countDownTimer = new CountDownTimer(10 * 60 * 1000,
									1000) {
								SimpleDateFormat format = new SimpleDateFormat(
										"mm:ss", Locale.CHINA);

								@Override
								public void onTick(long millisUntilFinished) {
									calendar.add(Calendar.SECOND, -1);// 倒计时从设定的时间开始减1
									daojishiTv.setText(format.format(calendar
											.getTime()));
								}
								
								@Override
								public void onFinish() {
									CustomDialog.Builder builder = new CustomDialog.Builder(
											AnswerQuestionActivity.this);
									builder.setMessage("10分钟已过，当前答题无效");
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											});
									builder.create().show();
									// Both buttons are disabled so nothing can be answered or
									// submitted after time runs out, even before the dialog is
									// confirmed.
									previousBtn.setEnabled(false);
									nextBtn.setEnabled(false);
								}
							};
							countDownTimer.start();
						} else {
							if (response.errorMsg != null)
								showToast(response.errorMsg);
							else
								showToast("获取失败，请稍后再试");
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("获取失败，请稍后再试");
					}
				}, Questions.class);
		sendRequest(request, true);
	}

	/**
	 * 提交答案
	 */
	private void submitAnswer() {
		// The answers travel inside response, because createQuestionUI stores each choice in
		// Question.answerresult; the login name here comes from preferences, not the intent.
		JSONObject obj = response.toJSON();
		try {
			obj.put(
					"loginName",
					SharePreferenceHelper.getInstance(this).getString(
							"credit_login_name",""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CreditRequest<Status> request = new CreditRequest<Status>(this,
				HttpUrl.CREDIT_ANSWER, obj, new LoanRequest.LoanListener<Status>() {

					@Override
					public void onResponse(Status response) {
						// A null response is treated as a failure and shows the generic message.
						if (response != null && response.isOK()) {
							showToast("提交成功");
							Intent intent = new Intent(
									AnswerQuestionActivity.this,
									IdentityVerificationActivity.class);
							intent.putExtra("after_answer", true);
							startActivity(intent);
							String loginName = SharePreferenceHelper
									.getInstance(AnswerQuestionActivity.this)
									.getString("credit_login_name","");
							SharePreferenceHelper.getInstance(
									AnswerQuestionActivity.this).putBoolean(
									loginName, true);// 添加征信记录
							finish();
						} else {
							if (response != null && response.errorMsg != null)
								showToast(response.errorMsg);
							else
								showToast("抱歉，提交失败，请稍后再试");
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("抱歉，提交失败，请稍后再试");
					}
				}, Status.class);
		sendRequest(request, true);
	}

	/**
	 * 查询信用报告状态
	 */
	private void queryReportStatus() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("loginName", SharePreferenceHelper
					.getInstance(AnswerQuestionActivity.this)
					.getString("credit_login_name",""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CreditRequest<Status> request = new CreditRequest<Status>(this,
				HttpUrl.CREDIT_QUERY_STATUS_OF_REPORT, obj,
				new LoanRequest.LoanListener<Status>() {

					@Override
					public void onResponse(Status response) {
						// Only the status number is kept; onClick reads it when the last question
						// is reached.
						status = response.status;
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, Status.class);
		sendRequest(request, false);
	}

	/**
	 * 创建问题界面
	 * 
	 * @param question 要显示的问题
	 */
	private void createQuestionUI(final Questions.Question question) {
		// 设置问题标题
		titleTv.setText(question.question);
		// The listener is removed before clearCheck, because the old listener still points at the
		// previous question and would overwrite its saved answer during clearing.
		radioGroup.removeAllViews();
		radioGroup.setOnCheckedChangeListener(null);
		radioGroup.clearCheck();
		// Button ids start at 1, so answerresult is the 1-based option position, for example 3 for
		// the third option; 0 or less means unanswered.
		int id = 1;
		for (String option : question.option) {
			RadioButton button = new RadioButton(this);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			// dp values scaled by density: at density 2.0 this gives a 20 px top margin and a 90
			// px height.
			params.topMargin = (int) (10 * dm.density);
			params.height = (int) (45 * dm.density);
			params.gravity = Gravity.CENTER_VERTICAL;
			button.setLayoutParams(params);
			button.setPadding((int) (10 * dm.density), 0, 0, 0);
			button.setText(option);
			button.setId(id++);
			button.setBackgroundResource(R.drawable.credit_answer_question_radiobutton_background_selector);
			button.setButtonDrawable(R.drawable.credit_answer_question_radiobutton_selector);
			radioGroup.addView(button);
		}
		hasChecked = false;
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				question.answerresult = checkedId;
				hasChecked = true;
			}
		});
		// Re-checking a saved answer fires the new listener, so hasChecked becomes true and a
		// revisited question needs no new choice.
		if (question.answerresult > 0)
			radioGroup.check(question.answerresult);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onFinish from showing the timeout dialog after the activity is
		// destroyed.
		if (countDownTimer != null)
			// 取消倒计时
			countDownTimer.cancel();
	}
}
