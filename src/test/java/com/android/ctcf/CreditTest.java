/*
 * Drives the credit-report screens end to end against the server: login with a server-issued
 * captcha, two-step registration, the timed question round, the identity code, and the report
 * screens. The helpers chain into one another. captcha waits for the image and copies the server's
 * last captcha. login fills the login screen and returns the intent it started. questions opens
 * that intent as the question screen. Reports are seeded by serializing a Report into the app's
 * private file "report". A boolean preference keyed by login name marks an account whose questions
 * are done, and together these two choose the screen that follows login.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.android.ctcf.activity.more.credit.AddUserInfoFragment;
import com.android.ctcf.activity.more.credit.AnswerQuestionActivity;
import com.android.ctcf.activity.more.credit.IdentityVerificationActivity;
import com.android.ctcf.activity.more.credit.LoginActivity;
import com.android.ctcf.activity.more.credit.PersonalCreditReportActivity;
import com.android.ctcf.activity.more.credit.PersonalCreditReportDetailActivity;
import com.android.ctcf.activity.more.credit.RecordActivity;
import com.android.ctcf.activity.more.credit.RegisterActivity;
import com.android.ctcf.activity.more.credit.RegisterProtocolActivity;
import com.android.ctcf.activity.more.credit.RegisterSuccessFragment;
import com.android.ctcf.activity.more.credit.bean.Report;
import com.android.ctcf.util.SharePreferenceHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CreditTest extends AppTest {
	/**
	 * Accepted as a valid identity number both at registration and at identity verification, while
	 * the same digits ending in 5 are refused.
	 */
	static final String ZS_ID = "310101198501011236";
	/** Right options of 张三's questions when the account's phone ends in 000N: card, house, phone, marital. */
	static final int[] RIGHT = {3, 3, 1, 2};

	/**
	 * Waiting for the progress view to be GONE lets the captcha request finish first; reading
	 * server.lastCaptcha() earlier could yield the captcha shown before, which would not match.
	 */
	void captcha(View r) {
		waitUntil("captcha", () -> r.findViewById(R.id.credit_register_yanzhengma_progress).getVisibility() == View.GONE);
		type(r, R.id.credit_register_yanzhengma_edt, server.lastCaptcha());
	}

	/** Logs in on the credit login screen; returns the screen it leads to. */
	Intent login(String user, String pwd) {
		LoginActivity a = start(LoginActivity.class);
		View r = root(a);
		type(r, R.id.credit_login_username, user);
		type(r, R.id.credit_login_password, pwd);
		// The captcha is read after the fields are typed but before the click, so the code typed
		// is the one the server issued for this screen.
		captcha(r);
		click(r, R.id.credit_login_btn);
		waitUntil("credit login", a::isFinishing);
		// Returns the started intent, not a running activity: callers open it themselves with
		// start or check its class with cls.
		return nextStarted(a);
	}

	static String cls(Intent i) {
		return i.getComponent().getClassName();
	}

	AnswerQuestionActivity questions(String user) {
		// The password follows the accounts' pattern "pass10" plus the name after its first three
		// characters, e.g. "c10ans" gives substring(3) "ans" and so "pass10ans", the password
		// another test types for it directly.
		AnswerQuestionActivity a = start(AnswerQuestionActivity.class, login(user, "pass10" + user.substring(3)));
		// Questions arrive from an asynchronous request; a non-empty title means the first one is
		// on screen.
		waitUntil("questions", () -> text(root(a), R.id.credit_answer_question_title).length() > 0);
		return a;
	}

	/**
	 * Each option is checked by passing it as a radio button id, and then next is clicked, so the
	 * options go to successive questions in order; on the last question the click submits.
	 */
	static void answer(View r, int... options) {
		for (int o : options) {
			((RadioGroup) r.findViewById(R.id.credit_answer_question_radiogroup)).check(o);
			click(r, R.id.credit_answer_question_next_btn);
		}
	}

	/**
	 * Reads the private status field by reflection; a missing or renamed field becomes an
	 * AssertionError, so the test fails instead of throwing a checked exception.
	 */
	static int status(AnswerQuestionActivity a) {
		try {
			Field f = AnswerQuestionActivity.class.getDeclaredField("status");
			f.setAccessible(true);
			return f.getInt(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Text of the most recently shown dialog; with no dialog shown, getLatestDialog gives null and
	 * this throws.
	 */
	static String dialogText() {
		return screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Gson's fromJson accepts unquoted keys and single-quoted values, so short JSON fragments
	 * suffice, and fields left out keep their defaults. Mode 0 is MODE_PRIVATE, which replaces any
	 * earlier report, and writeObject needs Report to be Serializable.
	 */
	void saveReport(String json) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("report", 0))) {
			out.writeObject(new Gson().fromJson(json, Report.class));
		}
	}

	@Test
	public void loginShowsServerCaptchaAndFirstTimeLeadsToQuestions() {
		LoginActivity a = start(LoginActivity.class);
		View r = root(a);
		captcha(r);
		String first = server.lastCaptcha();
		ImageView iv = (ImageView) r.findViewById(R.id.credit_register_yanzhengma_iv);
		assertEquals("shown twice its size", 160, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		// Asking for another captcha must make the server issue a new one; the next captcha(r)
		// waits for it before the comparison.
		click(r, R.id.credit_register_yanzhengma_change);
		captcha(r);
		assertFalse(first.equals(server.lastCaptcha()));
		type(r, R.id.credit_login_username, "zhangsan01");
		type(r, R.id.credit_login_password, "credit123");
		click(r, R.id.credit_login_btn);
		waitUntil("login", a::isFinishing);
		Intent next = nextStarted(a);
		assertEquals(AnswerQuestionActivity.class.getName(), cls(next));
		assertEquals("zhangsan01", next.getStringExtra("loginName"));
		// Login must not leave the password stored under this preference key.
		assertNull("no password kept", SharePreferenceHelper.getInstance(app).getString("credit_login_pwd", null));
	}

	@Test
	public void loginErrorsAndSavedReportDecideTheNextScreen() throws Exception {
		LoginActivity a = start(LoginActivity.class);
		View r = root(a);
		type(r, R.id.credit_login_username, "zhangsan01");
		type(r, R.id.credit_login_password, "wrong1");
		captcha(r);
		String old = server.lastCaptcha();
		click(r, R.id.credit_login_btn);
		// A wrong password is refused with a toast, and the screen then requests a fresh captcha,
		// compared with the old one below.
		waitUntil("refusal", () -> "登录名或密码错误".equals(toast()));
		captcha(r);
		assertFalse(old.equals(server.lastCaptcha()));
		type(r, R.id.credit_login_password, "credit123");
		// A captcha other than the issued one is refused, and the screen stays open.
		type(r, R.id.credit_register_yanzhengma_edt, "00");
		click(r, R.id.credit_login_btn);
		waitUntil("refusal", () -> "验证码错误".equals(toast()));
		assertFalse(a.isFinishing());

		// Marks zhangsan01 as having answered the questions; with no report file, login then leads
		// to identity verification.
		SharePreferenceHelper.getInstance(app).putBoolean("zhangsan01", true);
		assertEquals("answered, no report", IdentityVerificationActivity.class.getName(), cls(login("zhangsan01", "credit123")));
		// Dates are written in the pattern reportTime uses. A report 6 days old opens the report
		// screen, while one 8 days old sends the user back to the questions and its file is
		// removed.
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		// 86400000 ms is one day, so 6L * 86400000 backdates the report by six days.
		saveReport("{baseInfo:{reportTime:'" + f.format(new Date(System.currentTimeMillis() - 6L * 86400000)) + "'}}");
		assertEquals(PersonalCreditReportActivity.class.getName(), cls(login("zhangsan01", "credit123")));
		saveReport("{baseInfo:{reportTime:'" + f.format(new Date(System.currentTimeMillis() - 8L * 86400000)) + "'}}");
		assertEquals(AnswerQuestionActivity.class.getName(), cls(login("zhangsan01", "credit123")));
		assertFalse(new File(app.getFilesDir(), "report").exists());
		// A report made today still does not open the report screen for c10ans, whose answered
		// flag is set under its own key.
		saveReport("{baseInfo:{reportTime:'" + f.format(new Date()) + "'}}");
		SharePreferenceHelper.getInstance(app).putBoolean("c10ans", true);
		assertEquals("not zhangsan01's report", IdentityVerificationActivity.class.getName(), cls(login("c10ans", "pass10ans")));
	}

	@Test
	public void registrationTakesIdentityThenUserInfoAndDynamicCode() {
		LoginActivity l = start(LoginActivity.class);
		// The register link on the login screen starts the registration screen, whose intent is
		// opened here.
		click(root(l), R.id.credit_login_register);
		RegisterActivity a = start(RegisterActivity.class, nextStarted(l));
		View r = root(a);
		click(r, R.id.fragment_credit_register_write_identity_protocol);
		// The protocol link opens the protocol screen, whose text must include the service
		// agreement title.
		assertTrue(screenText(root(start(RegisterProtocolActivity.class, nextStarted(a)))).contains("服务协议"));
		type(r, R.id.credit_register_username, "王五");
		type(r, R.id.credit_register_identity_no, "11010519900307451X");
		((CheckBox) r.findViewById(R.id.fragment_credit_register_write_identity_checkbox)).setChecked(true);
		click(r, R.id.fragment_credit_register_write_identity_next_btn);
		// With name, identity number and the agreement box set, next swaps in the user-info step
		// in the same container.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddUserInfoFragment);
		ViewGroup steps = (ViewGroup) r.findViewById(R.id.credit_register_step_ll);
		// Child 3 of the step row is the second step's icon, which must now use the bright
		// drawable; child 5 holds the third step's icon.
		assertEquals(R.drawable.two_step_bright, shadowOf(((ImageView) steps.getChildAt(3)).getDrawable()).getCreatedFromResId());
		captcha(r);
		type(r, R.id.register_name, "c10wangwu");
		type(r, R.id.register_phone, "13700010005");
		click(r, R.id.register_get_identifying_code);
		// The dynamic code goes through the server, so the test waits until the server has
		// recorded one for this login name.
		waitUntil("dynamic code", () -> server.lastCreditCode("c10wangwu", "dynamic") != null);
		View get = r.findViewById(R.id.register_get_identifying_code);
		// The countdown starts at 90 seconds, and 89 is allowed because a second may pass before
		// the check; the button stays disabled while it counts.
		assertTrue(text(r, R.id.register_get_identifying_code).matches("(90|89)s后重试") && !get.isEnabled());
		type(r, R.id.register_password, "wang123");
		type(r, R.id.register_re_password, "wang123");
		type(r, R.id.register_code, server.lastCreditCode("c10wangwu", "dynamic"));
		click(r, R.id.register_btn);
		// Success replaces the form with the success fragment, whose texts are checked in full
		// next.
		waitUntil("registered", () -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterSuccessFragment);
		assertEquals("注册成功\n请使用登录名和密码登录征信中心\n", screenText(a.getSupportFragmentManager().findFragmentById(R.id.container).getView()));
		assertEquals(R.drawable.third_step_bright, shadowOf(((ImageView) steps.getChildAt(5)).getDrawable()).getCreatedFromResId());
		// A new account has no answered flag, so its first login leads to the questions.
		assertEquals(AnswerQuestionActivity.class.getName(), cls(login("c10wangwu", "wang123")));
	}

	@Test
	public void registrationRefusesBadInput() {
		RegisterActivity a = start(RegisterActivity.class);
		View r = root(a);
		int next = R.id.fragment_credit_register_write_identity_next_btn;
		// Checks run in a fixed order: empty name, then an invalid identity number, then the
		// unchecked agreement; each click shows the toast of the first check that fails.
		click(r, next);
		assertEquals("请输入开户人姓名", toast());
		type(r, R.id.credit_register_username, "张三");
		type(r, R.id.credit_register_identity_no, "310101198501011235");
		click(r, next);
		assertEquals("请输入有效的证件号码", toast());
		type(r, R.id.credit_register_identity_no, ZS_ID);
		click(r, next);
		assertEquals("请阅读并同意《服务协议》", toast());
		((CheckBox) r.findViewById(R.id.fragment_credit_register_write_identity_checkbox)).setChecked(true);
		click(r, next);
		// "zhang" has 5 characters; the length rule is checked locally, so the toast is there
		// without waiting.
		type(r, R.id.register_name, "zhang");
		click(r, R.id.register_get_identifying_code);
		assertEquals("登录名至少为6位", toast());
		type(r, R.id.register_name, "zhangsan01");
		type(r, R.id.register_phone, "13700010006");
		captcha(r);
		click(r, R.id.register_get_identifying_code);
		// A taken login name is only known from the server, hence the wait; afterwards the name
		// field and the code button are enabled again.
		waitUntil("refusal", () -> "该登录名已被注册".equals(toast()));
		assertTrue(r.findViewById(R.id.register_name).isEnabled() && r.findViewById(R.id.register_get_identifying_code).isEnabled());
		type(r, R.id.register_password, "abc123");
		// Passwords that differ are refused locally, before any request.
		type(r, R.id.register_re_password, "abc124");
		click(r, R.id.register_btn);
		assertEquals("2次输入密码不一致", toast());
	}

	@Test
	public void questionsOneAtATimeAndRightAnswersLeadToIdentityCode() {
		AnswerQuestionActivity a = questions("c10ans");
		View r = root(a);
		assertEquals("以下哪家机构向您发放过信用卡？", text(r, R.id.credit_answer_question_title));
		assertEquals(4, ((RadioGroup) r.findViewById(R.id.credit_answer_question_radiogroup)).getChildCount());
		assertFalse(r.findViewById(R.id.credit_answer_question_previous_btn).isShown());
		// The 10-minute countdown runs on the main looper, so idling it for one minute moves the
		// display from 09:59 to 08:59.
		assertEquals("09:59", text(r, R.id.credit_answer_question_daojishi));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("08:59", text(r, R.id.credit_answer_question_daojishi));
		// Next with nothing selected is refused.
		click(r, R.id.credit_answer_question_next_btn);
		assertEquals("请选择其中一项", toast());
		answer(r, RIGHT[0]);
		assertEquals("您的住房贷款是由哪家机构发放的？", text(r, R.id.credit_answer_question_title));
		// Going back restores the choice made on the first question.
		click(r, R.id.credit_answer_question_previous_btn);
		assertEquals(RIGHT[0], ((RadioGroup) r.findViewById(R.id.credit_answer_question_radiogroup)).getCheckedRadioButtonId());
		// From the first question again, three answers reach the last question, where next becomes
		// the submit button.
		answer(r, RIGHT[0], RIGHT[1], RIGHT[2]);
		assertEquals("提交", text(r, R.id.credit_answer_question_next_btn));
		answer(r, RIGHT[3]);
		waitUntil("answers", a::isFinishing);
		// Right answers make the server issue an identity code for the account, and the next
		// screen's dialog announces it.
		assertNotNull(server.lastCreditCode("c10ans", "identity"));
		Intent next = nextStarted(a);
		assertEquals(IdentityVerificationActivity.class.getName(), cls(next));
		start(IdentityVerificationActivity.class, next);
		assertTrue(dialogText().contains("24小时内通过短信给您发送身份验证码"));
	}

	@Test
	public void wrongAnswersReportInProgressAndTimeUp() throws Exception {
		AnswerQuestionActivity busy = questions("c10busy");
		// The status arrives asynchronously. Answering only once it reaches 3 makes the submit
		// meet that status, which ends the screen with a toast.
		waitUntil("report status", () -> status(busy) == 3);
		answer(root(busy), RIGHT);
		assertEquals("当前用户个人信用报告处理中", toast());
		assertTrue(busy.isFinishing());

		AnswerQuestionActivity a = questions("c10bad");
		View r = root(a);
		// Wrong answers are refused, but the screen stays, so the round can be retried within the
		// time left.
		answer(r, 1, 1, 1, 1);
		waitUntil("refusal", () -> "问题回答错误，请重新验证".equals(toast()));
		assertFalse(a.isFinishing());
		// Idling the full ten minutes ends the round: a dialog says time is up, and both
		// navigation buttons are disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(dialogText().contains("10分钟已过，当前答题无效"));
		assertFalse(r.findViewById(R.id.credit_answer_question_next_btn).isEnabled());
		assertFalse(r.findViewById(R.id.credit_answer_question_previous_btn).isEnabled());
	}

	@Test
	public void identityCodeFetchesReportShownInDetailAndDeleted() {
		AnswerQuestionActivity q = questions("c10rep");
		answer(root(q), RIGHT);
		waitUntil("answers", q::isFinishing);
		IdentityVerificationActivity a = start(IdentityVerificationActivity.class, nextStarted(q));
		// The announcement dialog from the question step is closed before the form is filled.
		ShadowDialog.getLatestDialog().dismiss();
		View r = root(a);
		captcha(r);
		type(r, R.id.credit_identity_verification_id, ZS_ID);
		// This is the identity code the server issued to c10rep when its questions were answered.
		type(r, R.id.credit_identity_verification_phone_yzm, server.lastCreditCode("c10rep", "identity"));
		click(r, R.id.credit_identity_verification_get_report);
		waitUntil("report", a::isFinishing);
		// Fetching the report writes it to the same "report" file that saveReport fills.
		assertTrue(new File(app.getFilesDir(), "report").exists());
		PersonalCreditReportActivity p = start(PersonalCreditReportActivity.class, nextStarted(a));
		View pr = root(p);
		assertEquals("c10rep", text(pr, R.id.credit_personal_credit_report_loginname));
		// The report number is eighteen digits, and the report date is today in yyyy.MM.dd.
		assertTrue(text(pr, R.id.credit_personal_credit_report_no).matches("\\d{18}"));
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), text(pr, R.id.credit_personal_credit_report_time));
		click(pr, R.id.credit_personal_credit_report_rl);
		PersonalCreditReportDetailActivity d = start(PersonalCreditReportDetailActivity.class, nextStarted(p));
		String shown = screenText(root(d));
		// Values the detail page must show for this report: the holder's name, identity number,
		// marital state, level, and the card and loan counts.
		for (String s : new String[] {"张三", ZS_ID, "已婚", "优", "1张", "1笔"}) {
			assertTrue(s, shown.contains(s));
		}
		click(root(d), R.id.credit_personal_report_detail_xyk_ll);
		RecordActivity rec = start(RecordActivity.class, nextStarted(d));
		// The record screen opened from the card row shows 1 in its first cell.
		assertEquals("1", text(root(rec), R.id.tv0));
		// Deleting needs the dialog's confirmation; it finishes the report screen and removes the
		// file.
		click(pr, R.id.credit_personal_credit_report_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_custom_dialog_positive).performClick();
		assertTrue(p.isFinishing());
		assertFalse(new File(app.getFilesDir(), "report").exists());
	}

	@Test
	public void levelFollowsOver90DayCounts() throws Exception {
		String[] levels = {"优", "良好", "堪忧", "极差"};
		// Each total is split over types 1 and 3, e.g. 5 gives 5 - 5 / 2 = 3 to type 1 and 5 / 2 =
		// 2 to type 3. The level is therefore checked against the sum of both types, with 0, 1, 5
		// and 6 mapping in order to the four levels.
		int[] sums = {0, 1, 5, 6};
		for (int k = 0; k < 4; k++) {
			saveReport("{baseInfo:{isWedding:0},messageDigest:[{type:1,over90daysOverdueNumber:" + (sums[k] - sums[k] / 2)
					+ "},{type:3,over90daysOverdueNumber:" + sums[k] / 2 + "}]}");
			// Each pass overwrites the report file and opens a new detail screen with no extras,
			// which reads the file.
			View r = root(start(PersonalCreditReportDetailActivity.class));
			assertEquals(levels[k], text(r, R.id.credit_personal_report_detail_level));
			// isWedding 0 must show the unmarried label; 4, below, must show the widowed one.
			assertEquals("未婚", text(r, R.id.credit_personal_report_detail_wedding));
			// Without loans in the report, the other-loans row gets no click listener, so no
			// record screen opens from it.
			assertFalse("no record without loans", r.findViewById(R.id.credit_personal_report_detail_qtdk_ll).hasOnClickListeners());
		}
		saveReport("{baseInfo:{isWedding:4}}");
		assertEquals("丧偶", text(root(start(PersonalCreditReportDetailActivity.class)), R.id.credit_personal_report_detail_wedding));
	}
}
