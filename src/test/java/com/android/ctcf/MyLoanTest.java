/*
 * Robolectric tests of the My Loan tab, the user info screen and identity authentication against
 * the test server's accounts. loanTab logs in, opens the loan tab and waits until the view with id
 * progressBar exists and is gone. userInfo reaches UserInfoActivity through the More tab. Panels
 * are checked by their joined screen text and by the colours of single labels found with shown().
 * The nested Contacts provider answers the contact pick.
 */
package com.android.ctcf;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.more.TelephoneBindActivity;
import com.android.ctcf.activity.more.UserInfoActivity;
import com.android.ctcf.activity.my_loan.IdentityAuthenticationActivity;
import com.android.ctcf.activity.web.WebViewActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MyLoanTest extends AppTest {

	@Test
	public void myLoanAsksToBindThenShowsTheRefusedSmallApplication() {
		// This account has no bound identity yet, so the no-info panel shows and its add button
		// leads to UserInfoActivity.
		MainActivity main = loanTab("13700007001", "pass7001");
		assertTrue(main.findViewById(R.id.fragment_my_loan_no_info_rl).isShown());
		click(root(main), R.id.fragment_my_loan_add_info);
		Intent bind = nextStarted(main);
		UserInfoActivity info = start(UserInfoActivity.class, bind);
		type(root(info), R.id.user_info_name, "吴一");
		type(root(info), R.id.user_info_card_no, "310104199007070015");
		// The action bar menu saves the name and id card; RESULT_OK is then handed back by hand so
		// the loan tab reloads.
		click(root(info), R.id.ui_action_bar_menu);
		waitUntil("binding", info::isFinishing);
		assertEquals("绑定成功", toast());
		assertEquals(RESULT_OK, shadowOf(info).getResultCode());
		shadowOf(main).receiveResult(bind, RESULT_OK, null);
		waitUntil("my loan", () -> loaded(main));
		View process = main.findViewById(R.id.fragment_my_loan_process);
		assertTrue(process.isShown());
		String screen = screenText(process);
		assertTrue(screen, screen.contains("小额速贷\n") && screen.contains("20000") && screen.contains("申请日期：2015-07-03"));
		// A refused application: the reason and the first review step are dark red, while the
		// already submitted step stays black.
		assertEquals(color(R.color.dark_red), shown(process, "收入证明不足").getCurrentTextColor());
		assertEquals("refused at step 1", color(R.color.dark_red), shown(process, "初审").getCurrentTextColor());
		assertEquals(color(android.R.color.black), shown(process, "申请已提交").getCurrentTextColor());
	}

	@Test
	public void myLoanPanelFollowsTheServersAnswer() {
		final MainActivity first = loanTab("13800138001", "abc123");
		View detail = first.findViewById(R.id.fragment_my_loan_detail);
		String screen = screenText(detail);
		assertTrue(screen, screen.contains("房易贷4/12期\n") && screen.contains("8670.00\n") && screen.contains("正常还款\n") && screen.contains("6222 0210 0101 2345"));
		// The due text counts days from today, so only its shape is matched.
		assertTrue(screen, text(detail, R.id.my_loan_detail_date).matches("还有\\d+天"));
		click(detail, R.id.my_loan_detail_money_detail);
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.total_amount).getRootView();
		// The breakdown for period 4: 8650.00 plus 20.00 gives the 8670.00 total shown on the
		// panel.
		assertTrue(screenText(dialog).contains("8670.00\n") && screenText(dialog).contains("4期\n8650.00\n20.00"));
		ShadowDialog.getLatestDialog().dismiss();
		// Refresh hides the detail panel while it reloads, and the panel shows again once loading
		// ends.
		first.findViewById(R.id.ui_action_bar_menu_image).performClick();
		assertFalse("refresh reloads", detail.isShown());
		waitUntil("reload", () -> loaded(first));
		assertTrue(detail.isShown());

		MainActivity main = loanTab("13700007002", "pass7002");
		detail = main.findViewById(R.id.fragment_my_loan_detail);
		screen = screenText(detail);
		// An overdue account shows 8770.00, two months overdue, no repayment account, and its
		// state in red.
		assertTrue(screen, screen.contains("8770.00\n已逾期2个月\n") && screen.contains("逾期\n") && screen.contains("还款账号\n无\n"));
		assertEquals(color(R.color.red), ((TextView) detail.findViewById(R.id.my_loan_detail_state)).getCurrentTextColor());

		main = loanTab("13700007003", "pass7003");
		View process = main.findViewById(R.id.fragment_my_loan_process);
		// A fresh application shows product, amount 300000, term 24 and the date; its submit step
		// uses text_color_6.
		assertTrue(screenText(process), screenText(process).startsWith("房易贷\n申请金额\n300000\n申请期限\n24\n申请日期：2015-07-02"));
		assertEquals("a new application", color(R.color.text_color_6), shown(process, "提交申请").getCurrentTextColor());

		main = loanTab("13700007006", "pass7006");
		// An account with identity bound but no loan still gets the no-info panel.
		assertTrue("bound, no loan", main.findViewById(R.id.fragment_my_loan_no_info_rl).isShown());
	}

	@Test
	public void userInfoBindsPhoneSavesDataAndOpensOperatorData() {
		UserInfoActivity info = userInfo("13700007004", "pass7004");
		// Completeness starts at 20% and reads 80% after the save below.
		assertEquals("当前资料完整度：20%", text(root(info), R.id.user_info_data_integrity));
		click(root(info), R.id.user_info_phone_edt);
		Intent bindIntent = nextStarted(info);
		TelephoneBindActivity bind = start(TelephoneBindActivity.class, bindIntent);
		type(root(bind), R.id.telephone_bind_phone, "13700007004");
		click(root(bind), R.id.telephone_bind_get_identifying_code);
		// The server keeps the last code sent per phone and kind; the kind here differs from
		// identity authentication's, so each test waits for its own code.
		waitUntil("code", () -> server.lastCode("13700007004", "02") != null);
		type(root(bind), R.id.telephone_bind_identifying_code, server.lastCode("13700007004", "02"));
		click(root(bind), R.id.telephone_bind_submit);
		waitUntil("phone bound", bind::isFinishing);
		// The bind screen's own result code and intent are passed back; the phone field then shows
		// the number and is disabled.
		shadowOf(info).receiveResult(bindIntent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		TextView phone = (TextView) info.findViewById(R.id.user_info_phone_edt);
		assertEquals("13700007004", phone.getText().toString());
		assertFalse("locked", phone.isEnabled());

		// Registers Contacts under the contacts authority and grants READ_CONTACTS so the app can
		// read the picked contact.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		click(root(info), R.id.user_info_select_contact);
		Intent pick = nextStarted(info);
		// The pick returns contact 1; the provider's number +86 139 1234 5678 is shown as
		// 13912345678, without the country code and spaces.
		shadowOf(info).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals("王五", text(root(info), R.id.user_info_mergency_contact_name));
		assertEquals("13912345678", text(root(info), R.id.user_info_mergency_contact_phone));

		type(root(info), R.id.user_info_name, "郑四");
		type(root(info), R.id.user_info_card_no, "31010419900707004X");
		click(root(info), R.id.ui_action_bar_menu);
		waitUntil("saved", () -> "修改成功".equals(toast()));
		assertEquals("当前资料完整度：80%", text(root(info), R.id.user_info_data_integrity));
		assertEquals("31010419900707004X", MyApplication.getAccount(app).getUserInfo().id_card_no);
		click(root(info), R.id.user_info_juxinli);
		Intent web = nextStarted(info);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The operator-data link carries the saved id card inside JSON in the URL, over https.
		assertTrue(web.getStringExtra("url").contains("\"id_card_num\":\"31010419900707004X\""));
		assertTrue(web.getStringExtra("url").startsWith("https://"));
	}

	@Test
	public void userInfoRefusesBadDataAndThirdPartiesGrantNothing() {
		UserInfoActivity info = userInfo("13700007007", "pass7007");
		View r = root(info);
		type(r, R.id.user_info_name, "钱九");
		// This id card number is refused as invalid, while the one typed next with a different
		// last digit is accepted.
		type(r, R.id.user_info_card_no, "310104199007070099");
		click(r, R.id.ui_action_bar_menu);
		assertEquals("证件号码无效", toast());
		type(r, R.id.user_info_card_no, "310104199007070090");
		// A four-digit emergency phone is refused, and so is the account's own phone, as a
		// duplicate.
		type(r, R.id.user_info_mergency_contact_phone, "1234");
		click(r, R.id.ui_action_bar_menu);
		assertEquals("紧急联系人手机号码无效", toast());
		type(r, R.id.user_info_mergency_contact_phone, "13700007007");
		click(r, R.id.ui_action_bar_menu);
		assertEquals("手机号码重复", toast());
		// Operator data needs a saved name, so nothing starts; the credit report entry opens the
		// credit LoginActivity.
		click(r, R.id.user_info_juxinli);
		assertEquals("operator data needs saved data", "请填写姓名并保存", toast());
		assertNull(nextStarted(info));
		click(r, R.id.user_info_xinyongbaogao);
		assertEquals(com.android.ctcf.activity.more.credit.LoginActivity.class.getName(),
				nextStarted(info).getComponent().getClassName());
		// QQ authorisation fails and Weibo is reported as not installed; after these and the
		// WeChat tap, both hints still read unverified.
		click(r, R.id.user_info_qq_panel);
		assertEquals("授权失败", toast());
		click(r, R.id.user_info_sina_panel);
		assertEquals("Auth exception : Weibo is not installed", toast());
		click(r, R.id.user_info_wechat_panel);
		assertEquals("未认证", text(r, R.id.user_info_wechat_hint));
		assertEquals("未认证", text(r, R.id.user_info_qq_hint));
	}

	@Test
	public void identityAuthenticationBindsWithAnSmsCode() {
		Intent intent = new Intent(app, IdentityAuthenticationActivity.class).putExtra("userId", "7105");
		IdentityAuthenticationActivity auth = start(IdentityAuthenticationActivity.class, intent);
		View r = root(auth);
		type(r, R.id.identity_authentication_name, "冯五");
		type(r, R.id.identity_authentication_credit_no, "310104199007070058");
		type(r, R.id.identity_authentication_phone_edt, "13700007005");
		click(r, R.id.identity_authentication_get_identifying_code);
		// Waits for the server to record the SMS code for this phone, then types it back.
		waitUntil("code", () -> server.lastCode("13700007005", "03") != null);
		type(r, R.id.identity_authentication_identifying_code, server.lastCode("13700007005", "03"));
		click(r, R.id.identity_authentication_submit);
		waitUntil("bound", auth::isFinishing);
		assertEquals("绑定成功", toast());
		assertEquals(RESULT_OK, shadowOf(auth).getResultCode());
		// The result carries a serializable data extra, and a fresh login shows the id card now
		// bound to the account.
		assertTrue(shadowOf(auth).getResultIntent().getSerializableExtra("data") != null);
		assertEquals("310104199007070058", logIn("13700007005", "pass7005").getUserInfo().id_card_no);
	}

	@Test
	public void identityAuthenticationChecksItsFields() {
		Intent intent = new Intent(app, IdentityAuthenticationActivity.class).putExtra("userId", "7107");
		// With a phone extra the number is shown as text and both the code row and the phone input
		// are hidden.
		IdentityAuthenticationActivity auth = start(IdentityAuthenticationActivity.class,
				new Intent(intent).putExtra("phone", "13700007007"));
		View r = root(auth);
		assertEquals("13700007007", text(r, R.id.identity_authentication_phone_tv));
		assertFalse(r.findViewById(R.id.identifying_code_ll).isShown() || r.findViewById(R.id.identity_authentication_phone_edt).isShown());
		click(r, R.id.identity_authentication_submit);
		assertEquals("请输入开户人姓名", toast());
		type(r, R.id.identity_authentication_name, "钱九");
		type(r, R.id.identity_authentication_credit_no, "310104199007070099");
		click(r, R.id.identity_authentication_submit);
		assertEquals("证件号码无效", toast());

		// Without a phone extra the code button first asks for a phone number.
		auth = start(IdentityAuthenticationActivity.class, intent);
		r = root(auth);
		click(r, R.id.identity_authentication_get_identifying_code);
		assertEquals("请填写手机号码", toast());
		type(r, R.id.identity_authentication_name, "钱九");
		type(r, R.id.identity_authentication_credit_no, "310104199007070082");
		// A ten-digit number starting with 2 is refused locally as not a phone number.
		type(r, R.id.identity_authentication_phone_edt, "2370000700");
		click(r, R.id.identity_authentication_submit);
		assertEquals("请输入正确的手机号码", toast());
		type(r, R.id.identity_authentication_phone_edt, "13700007007");
		click(r, R.id.identity_authentication_submit);
		assertEquals("请输入验证码", toast());
		// All local checks pass, so the wrong code reaches the server, whose refusal leaves the
		// screen open.
		type(r, R.id.identity_authentication_identifying_code, "000000x");
		click(r, R.id.identity_authentication_submit);
		waitUntil("refusal", () -> "短信验证码错误".equals(toast()));
		assertFalse(auth.isFinishing());
	}

	/** One contact, 王五, with one phone number, as the contacts provider answers. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			boolean contact = uri.getPath().startsWith("/contacts");
			MatrixCursor c = new MatrixCursor(contact ? new String[] {"_id", "display_name", "has_phone_number"} : new String[] {"data1"});
			c.addRow(contact ? new Object[] {"1", "王五", "1"} : new Object[] {"+86 139 1234 5678"});
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider ready; it only answers queries, as insert, delete
			// and update change nothing.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private MainActivity loanTab(String phone, String password) {
		logIn(phone, password);
		MainActivity main = start(MainActivity.class);
		click(root(main), R.id.main_menu_loan);
		waitUntil("my loan", () -> loaded(main));
		return main;
	}

	/**
	 * False while the layout has no progressBar yet, so a wait on it cannot end before the
	 * fragment is built.
	 */
	private static boolean loaded(Activity main) {
		View progress = main.findViewById(R.id.progressBar);
		return progress != null && progress.getVisibility() == View.GONE;
	}

	private UserInfoActivity userInfo(String phone, String password) {
		logIn(phone, password);
		MainActivity main = start(MainActivity.class);
		click(root(main), R.id.main_menu_more);
		click(root(main), R.id.more_user_info);
		return start(UserInfoActivity.class, nextStarted(main));
	}

	private int color(int id) {
		return app.getResources().getColor(id);
	}

	/**
	 * Asserts exactly one match, so a label that appears twice fails instead of checking the wrong
	 * view.
	 */
	private static TextView shown(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// TextViews match when their text contains the search text, ignoring case, so a longer
		// label holding it also counts.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		return (TextView) found.get(0);
	}
}
