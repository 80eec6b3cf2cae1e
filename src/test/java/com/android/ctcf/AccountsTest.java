/*
 * Robolectric tests that drive the account screens against a test server: login, registration with
 * an SMS code, password recovery and reset, logout and third-party sign-in. Each test uses helpers
 * inherited from AppTest to start activities, type, click and read toasts. An intent a screen
 * starts is followed by starting the next activity by hand. Asynchronous requests are awaited with
 * waitUntil. Server-side facts, such as the codes texted and whether a token is still accepted,
 * are read from the server object or probed over HTTP.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.MainFragment;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.login.FindPasswordActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.login.RegisterActivity;
import com.android.ctcf.activity.login.ResetPasswordActivity;
import com.android.ctcf.activity.more.MoreFragment;
import com.android.ctcf.activity.my_loan.MyLoanFragment;
import com.android.ctcf.entity.Account;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AccountsTest extends AppTest {

	/**
	 * USER logs in with "login402" and has one unread message on the server. NEW is registered
	 * with "newpass1". RESET gets its password set to "reset404", after which "reset403" is
	 * refused.
	 */
	static final String NEW = "13700004001", USER = "13700004002", RESET = "13700004003";

	@Test
	public void logInFromLoanTabKeepsAccountAndSendsToken() throws Exception {
		MainActivity main = start(MainActivity.class);
		click(root(main), R.id.main_menu_loan);
		// The loan tab asks for login through startActivityForResult. The captured request starts
		// LoginActivity, so its result can be fed back to main below.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Activity login = start(LoginActivity.class, asked.intent);
		type(root(login), R.id.login_phone, USER);
		type(root(login), R.id.login_password, "login402");
		click(root(login), R.id.login_btn);
		// Login is asynchronous, and the screen finishing marks success.
		waitUntil("login", login::isFinishing);
		assertEquals("登录成功", toast());
		Account account = MyApplication.getAccount(app);
		// The stored account's token must be the one BaseActivity hands out for requests.
		assertEquals(account.ssoToken, BaseActivity.getSsoToken(app));
		// A second MyApplication, attached to the same base context through the protected
		// attachBaseContext by reflection, must load the same account. This shows the login is
		// stored and not only held in memory.
		MyApplication fresh = new MyApplication();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(fresh, app.getBaseContext());
		assertEquals(USER, fresh.getAccount().account);

		// Feeding LoginActivity's result back to main must switch it to the loan fragment.
		shadowOf(main).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(shown(main) instanceof MyLoanFragment);
		click(root(main), R.id.main_menu_home);
		assertTrue(shown(main) instanceof MainFragment);
		assertTrue(main.findViewById(R.id.main_gridView).isShown() && main.findViewById(R.id.main_product_list).isShown());
		// the server finds the account by the token the app sends: its one unread message
		click(root(main), R.id.main_menu_more);
		// The count arrives by a server request made with the stored token, so the test polls.
		waitUntil("message count", () -> "1".equals(text(root(main), R.id.more_message_count)));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		Activity login = start(LoginActivity.class);
		// The empty phone and the empty password are refused at once. Only the wrong password
		// needs the server, so only that check waits.
		click(root(login), R.id.login_btn);
		assertEquals("请输入手机号", toast());
		type(root(login), R.id.login_phone, USER);
		click(root(login), R.id.login_btn);
		assertEquals("请输入密码", toast());
		type(root(login), R.id.login_password, "wrong1");
		click(root(login), R.id.login_btn);
		waitUntil("error", () -> "账号或密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		// A failed login stores no account.
		assertNull(MyApplication.getAccount(app));
	}

	@Test
	public void registerSendsCodeCountsDownAndCreatesAccount() {
		Activity login = start(LoginActivity.class);
		click(root(login), R.id.ui_action_bar_menu);
		Intent intent = nextStarted(login);
		// Built through a controller so this first screen can be destroyed while the countdown
		// runs.
		ActivityController<RegisterActivity> first = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
		View screen = root(first.get());
		type(screen, R.id.register_phone, NEW);
		View code = screen.findViewById(R.id.register_get_identifying_code);
		askCode(code);
		waitUntil("code", () -> server.lastCode(NEW, "01") != null);
		// Right after the request the button shows the full 60 seconds.
		assertEquals("60秒", text(screen, R.id.register_get_identifying_code));
		first.pause().stop().destroy();

		RegisterActivity again = start(RegisterActivity.class, intent);
		screen = root(again);
		// The second screen must pick up the time left and keep the button disabled.
		assertFalse("the countdown goes on", screen.findViewById(R.id.register_get_identifying_code).isEnabled());
		assertTrue(text(screen, R.id.register_get_identifying_code).endsWith("秒"));
		type(screen, R.id.register_phone, NEW);
		// The code is taken from the server's record of type "01" texts to NEW.
		type(screen, R.id.register_identifying_code, server.lastCode(NEW, "01"));
		type(screen, R.id.register_password, "newpass1");
		type(screen, R.id.register_re_password, "newpass1");
		((CheckBox) screen.findViewById(R.id.register_checkbox)).setChecked(true);
		click(screen, R.id.register_btn);
		waitUntil("register", again::isFinishing);
		assertEquals("注册成功", toast());
		// The new password must work for a fresh login.
		assertEquals(NEW, logIn(NEW, "newpass1").account);
	}

	@Test
	public void registerChecksNumberAgreementPasswordsAndCode() {
		RegisterActivity reg = start(RegisterActivity.class);
		View screen = root(reg);
		View code = screen.findViewById(R.id.register_get_identifying_code);
		type(screen, R.id.register_phone, "13800138001");
		// 13800138001 is already registered. Clicks repeat until the lookup reply shows the toast,
		// and the button stays enabled because no countdown starts.
		waitUntil("lookup", () -> {
			code.performClick();
			return "该号码已注册".equals(toast());
		});
		assertTrue(code.isEnabled());
		type(screen, R.id.register_phone, "13700004009");
		askCode(code);
		type(screen, R.id.register_password, "12345");
		type(screen, R.id.register_re_password, "12345");
		waitUntil("code", () -> server.lastCode("13700004009", "01") != null);
		String sent = server.lastCode("13700004009", "01");
		// Changes the first digit so the code is surely wrong: "482913" becomes "182913", and
		// "123456" becomes "223456".
		type(screen, R.id.register_identifying_code, (sent.charAt(0) == '1' ? "2" : "1") + sent.substring(1));
		click(screen, R.id.register_btn);
		// Local checks run in order: agreement, password length, then matching passwords. Each
		// failure shows its toast and stops, and only a form that passes all of them reaches the
		// server's code check.
		assertEquals("请先阅读并同意示例贷注册协议", toast());
		((CheckBox) screen.findViewById(R.id.register_checkbox)).setChecked(true);
		click(screen, R.id.register_btn);
		assertEquals("密码长度至少6位", toast());
		type(screen, R.id.register_password, "123456");
		click(screen, R.id.register_btn);
		assertEquals("重复密码不一致", toast());
		type(screen, R.id.register_re_password, "123456");
		click(screen, R.id.register_btn);
		waitUntil("error", () -> "短信验证码错误".equals(toast()));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void findAndResetPassword() {
		Activity login = start(LoginActivity.class);
		click(root(login), R.id.login_find_pwd);
		Activity find = start(FindPasswordActivity.class, nextStarted(login));
		type(root(find), R.id.find_password_phone, RESET);
		askCode(find.findViewById(R.id.find_password_get_identifying_code));
		// Password recovery requests codes of type "02".
		waitUntil("code", () -> server.lastCode(RESET, "02") != null);
		type(root(find), R.id.find_password_identifying_code, server.lastCode(RESET, "02"));
		click(root(find), R.id.find_password_next_btn);
		Activity reset = start(ResetPasswordActivity.class, nextStarted(find));
		type(root(reset), R.id.reset_password_edt, "reset404");
		type(root(reset), R.id.reset_password_again_edt, "reset404");
		click(root(reset), R.id.reset_password_btn);
		waitUntil("reset", () -> "密码设置成功".equals(toast()));
		Intent back = nextStarted(reset);
		// After the reset, login is started with CLEAR_TOP, which closes the screens above it.
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Activity again = start(LoginActivity.class, back);
		type(root(again), R.id.login_phone, RESET);
		type(root(again), R.id.login_password, "reset403");
		click(root(again), R.id.login_btn);
		waitUntil("old password fails", () -> "账号或密码错误".equals(toast()));
		assertEquals(RESET, logIn(RESET, "reset404").account);
	}

	@Test
	public void findPasswordNeedsKnownNumberAndResetTwoMatchingPasswords() {
		Activity find = start(FindPasswordActivity.class);
		type(root(find), R.id.find_password_phone, USER);
		// Next is clicked until the known number's lookup is done, so that only the missing code
		// stops it.
		waitUntil("first lookup", () -> {
			click(root(find), R.id.find_password_next_btn);
			return "请输入验证码".equals(toast());
		});
		type(root(find), R.id.find_password_identifying_code, "123456");
		type(root(find), R.id.find_password_phone, "13700004099");
		waitUntil("lookup", () -> {
			click(root(find), R.id.find_password_get_identifying_code);
			return "未查询到手机关联账户".equals(toast());
		});
		// With an unknown number, next is refused even with a code typed, and no screen is
		// started.
		click(root(find), R.id.find_password_next_btn);
		assertEquals("未查询到手机关联账户", toast());
		assertNull(nextStarted(find));

		Activity reset = start(ResetPasswordActivity.class);
		type(root(reset), R.id.reset_password_edt, "12345");
		click(root(reset), R.id.reset_password_btn);
		// A short first password is refused before the two fields are compared.
		assertEquals("请输入6位以上密码", toast());
		type(root(reset), R.id.reset_password_edt, "123456");
		type(root(reset), R.id.reset_password_again_edt, "123457");
		click(root(reset), R.id.reset_password_btn);
		assertEquals("2次输入密码不一致", toast());
	}

	@Test
	public void logOutClearsAccountAndServerDropsToken() throws Exception {
		String token = logIn(USER, "login402").ssoToken;
		// The probe answers 200 while the token is valid.
		assertEquals(200, status(token));
		MainActivity main = start(MainActivity.class);
		click(root(main), R.id.main_menu_more);
		assertTrue(shown(main) instanceof MoreFragment);
		View more = root(main);
		assertFalse(more.findViewById(R.id.more_login_btn).isShown());
		click(more, R.id.login_out);
		assertEquals("退出成功", toast());
		assertNull(MyApplication.getAccount(app));
		assertTrue(more.findViewById(R.id.more_login_btn).isShown());
		assertFalse(more.findViewById(R.id.login_out).isShown());
		click(more, R.id.more_login_btn);
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// The server drops the token asynchronously after logout, so the test polls until the
		// probe answers 401.
		waitUntil("token dropped", () -> status(token) == 401);
	}

	@Test
	public void thirdPartySignInGrantsNothingAndScreenStaysUsable() {
		Activity login = start(LoginActivity.class);
		click(root(login), R.id.login_wechat_btn);
		// WeChat shows no toast, and QQ and Weibo report their failures. None of them stores an
		// account, and password login still works afterwards.
		assertNull("WeChat's sendReq fails silently", toast());
		click(root(login), R.id.login_qq_btn);
		assertEquals("授权失败", toast());
		click(root(login), R.id.login_sina_btn);
		assertEquals("Auth exception : Weibo is not installed", toast());
		assertFalse(login.isFinishing());
		assertNull(MyApplication.getAccount(app));
		type(root(login), R.id.login_phone, USER);
		type(root(login), R.id.login_password, "login402");
		click(root(login), R.id.login_btn);
		waitUntil("login", login::isFinishing);
	}

	/** Taps the code button until the number's lookup is done and the countdown starts. */
	private static void askCode(View button) {
		waitUntil("lookup", () -> {
			button.performClick();
			return !button.isEnabled();
		});
	}

	private int status(String token) {
		try {
			// The probe asks messages/count with the token in X-Sso-Token and the v1.0 media type
			// header, and returns only the response code.
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "messages/count").openConnection();
			c.setRequestProperty("X-Sso-Token", token);
			c.setRequestProperty("X-Loan-Media-Type", "v1.0");
			return c.getResponseCode();
		} catch (Exception e) {
			// Failures are rethrown unchecked, so callers such as the waitUntil lambda need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}
}
