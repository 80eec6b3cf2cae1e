/*
 * Tests the gesture lock through the real screens: drawing and confirming a pattern, the lock
 * shown on Home, unlocking, five failed tries, switching it off, changing it and forgetting it.
 * Patterns are given as indices 0 to 8 of a 3 by 3 grid, and draw turns them into a finger's touch
 * events on the lock view. A saved pattern is the indices joined in order, as "01258". homeKey
 * imitates the system's Home broadcast by calling the registered receivers directly. Robolectric
 * neither runs started activities nor returns their results, so each test opens the started intent
 * with start and hands results back to the manager screen with receiveResult.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.more.GuestureManagerActivity;
import com.android.ctcf.activity.more.GuesturePasswordActivity;
import com.android.ctcf.activity.more.GuesturePasswordSetActivity;
import com.android.ctcf.util.SharePreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class GestureTest extends AppTest {

	/**
	 * Phone and password of the account every test logs in with; withGesture and the login after a
	 * forgotten pattern reuse them.
	 */
	static final String PHONE = "13800138001", PWD = "abc123";

	@Test
	public void setFromMoreNeedsFourPointsAndTheSameSecondDrawing() {
		logIn(PHONE, PWD);
		// Kept as a controller so the screen can be paused and resumed later, which refreshes the
		// state text on the More page.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		click(root(main.get()), R.id.main_menu_more);
		assertEquals("未开启", text(root(main.get()), R.id.more_guesture_password_state));
		click(root(main.get()), R.id.more_ll_guesture_password);
		GuestureManagerActivity manager = start(GuestureManagerActivity.class, nextStarted(main.get()));
		// The switch is driven by a touch rather than performClick; turning it on starts the
		// setting screen.
		tap(manager.findViewById(R.id.guesture_manager_switchbutton));
		GuesturePasswordSetActivity set = start(GuesturePasswordSetActivity.class, nextStarted(manager));
		// Three points are below the four-point minimum, so the first drawing is rejected.
		draw(set, 0, 1, 2);
		assertEquals("至少连接4个点，请重新绘制", text(root(set), R.id.guesture_password_set_tip));
		draw(set, 0, 1, 2, 5, 8);
		assertEquals("再次绘制解锁图案", text(root(set), R.id.guesture_password_set_tip));
		// A second drawing that differs is refused, and the bottom tip then offers a reset.
		draw(set, 0, 3, 6, 7, 8);
		assertEquals("与上次绘制不一致，请重新绘制", text(root(set), R.id.guesture_password_set_tip));
		assertEquals("重置手势密码", text(root(set), R.id.guesture_password_set_bottom_tip));
		draw(set, 0, 1, 2, 5, 8);
		assertEquals("设置成功", toast());
		assertTrue(set.isFinishing());
		// The matching second drawing saves the pattern as its indices joined in drawing order.
		assertEquals("01258", SharePreferenceHelper.getInstance(app).getString("gesture_password", null));
		main.pause().resume();
		idle();
		assertEquals("已开启", text(root(main.get()), R.id.more_guesture_password_state));
	}

	@Test
	public void homeKeyAsksForThePatternAndTheFifthWrongOneLogsOut() {
		MainActivity main = withGesture();
		// The reason "homekey" is what makes the main screen start the check screen.
		homeKey(main, "homekey");
		GuesturePasswordActivity check = start(GuesturePasswordActivity.class, nextStarted(main));
		assertEquals(PHONE, text(root(check), R.id.guesture_password_account));
		draw(check, 0, 1, 2, 5, 8);
		assertTrue("the right pattern closes it", check.isFinishing());

		homeKey(main, "homekey");
		check = start(GuesturePasswordActivity.class, nextStarted(main));
		// Four wrong drawings count the remaining tries down from 4 to 1; 0-3-6-7 has four points,
		// so each counts as a try rather than a too-short drawing.
		for (int left = 4; left > 0; left--) {
			draw(check, 0, 3, 6, 7);
			assertEquals("密码错误，还可以输入" + left + "次", text(root(check), R.id.guesture_password_tip));
		}
		// The fifth wrong drawing logs out and shows a dialog; confirming it starts the login
		// screen, and the stored pattern is gone.
		draw(check, 0, 3, 6, 7);
		assertEquals("密码输入次数已达上限", text(root(check), R.id.guesture_password_tip));
		assertFalse(MyApplication.isLogin(app));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您已经连续5次输错手势，请重新登录", text(dialog.getWindow().getDecorView(), R.id.ui_custom_dialog_message));
		dialog.findViewById(R.id.ui_custom_dialog_positive).performClick();
		idle();
		assertEquals(LoginActivity.class.getName(), nextStarted(check).getComponent().getClassName());
		assertTrue(check.isFinishing());
		assertNull(SharePreferenceHelper.getInstance(app).getString("gesture_password", null));
	}

	@Test
	public void switchOffAsksForThePatternAndModifySetsANewOne() {
		withGesture();
		GuestureManagerActivity manager = start(GuestureManagerActivity.class);
		CompoundButton sw = (CompoundButton) manager.findViewById(R.id.guesture_manager_switchbutton);
		// With a pattern set, the switch shows on; tapping it asks for the pattern first.
		assertTrue(sw.isChecked());
		tap(sw);
		Intent ask = nextStarted(manager);
		GuesturePasswordActivity close = start(GuesturePasswordActivity.class, ask);
		close.onBackPressed();
		assertTrue(close.isFinishing());
		// Results are delivered by hand: a cancelled check must leave the switch on.
		shadowOf(manager).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue("cancelled: the switch is back on", sw.isChecked());

		click(root(manager), R.id.guesture_manager_modify);
		ask = nextStarted(manager);
		GuesturePasswordActivity modify = start(GuesturePasswordActivity.class, ask);
		modify.onBackPressed();
		assertTrue("back leaves the modify check", modify.isFinishing());
		// The same intent opens a fresh check screen after back closed the first one.
		modify = start(GuesturePasswordActivity.class, ask);
		draw(modify, 0, 1, 2, 5, 8);
		assertTrue(modify.isFinishing());
		// An OK result for the modify check makes the manager start the setting screen, where the
		// new pattern replaces the old one in the account.
		shadowOf(manager).receiveResult(ask, Activity.RESULT_OK, null);
		GuesturePasswordSetActivity set = start(GuesturePasswordSetActivity.class, nextStarted(manager));
		draw(set, 6, 7, 8, 5);
		draw(set, 6, 7, 8, 5);
		assertEquals("6785", MyApplication.getAccount(app).getGesturePwd());

		tap(sw);
		ask = nextStarted(manager);
		close = start(GuesturePasswordActivity.class, ask);
		// Turning the switch off needs the current pattern, now 6-7-8-5; an OK result clears it
		// from the account and the preferences.
		draw(close, 6, 7, 8, 5);
		assertEquals("关闭成功", toast());
		shadowOf(manager).receiveResult(ask, Activity.RESULT_OK, null);
		assertFalse(sw.isChecked());
		assertNull(MyApplication.getAccount(app).getGesturePwd());
		assertNull(SharePreferenceHelper.getInstance(app).getString("gesture_password", null));
	}

	@Test
	public void forgottenPatternAndOtherAccountLeadToLoginLoggedOut() {
		MainActivity main = withGesture();
		// open starts the check screen from the given activity without a Home press.
		GuesturePasswordActivity.open(main);
		GuesturePasswordActivity check = start(GuesturePasswordActivity.class, nextStarted(main));
		click(root(check), R.id.guesture_password_forget);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("忘记手势密码，需要重新登录", text(dialog.getWindow().getDecorView(), R.id.ui_custom_dialog_message));
		// Confirming the forgotten-pattern dialog logs out, clears the pattern and starts login.
		dialog.findViewById(R.id.ui_custom_dialog_positive).performClick();
		idle();
		Intent login = nextStarted(check);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(MyApplication.isLogin(app));
		assertNull(SharePreferenceHelper.getInstance(app).getString("gesture_password", null));
		Activity again = start(LoginActivity.class, login);
		type(root(again), R.id.login_phone, PHONE);
		type(root(again), R.id.login_password, PWD);
		click(root(again), R.id.login_btn);
		waitUntil("login", again::isFinishing);
		// Logging in again through that intent gives an account with no pattern.
		assertNull("logged in again, without the forgotten pattern", MyApplication.getAccount(app).getGesturePwd());

		// withGesture logs in again and sets a new pattern for the other-account case, which also
		// logs out.
		main = withGesture();
		GuesturePasswordActivity.open(main);
		check = start(GuesturePasswordActivity.class, nextStarted(main));
		click(root(check), R.id.guesture_password_other_account);
		assertEquals(LoginActivity.class.getName(), nextStarted(check).getComponent().getClassName());
		assertTrue(check.isFinishing());
		assertFalse(MyApplication.isLogin(app));
	}

	@Test
	public void lockOnlyOnHomeWithAGestureNoEscapeAndResetForgetsTheFirstDrawing() {
		logIn(PHONE, PWD);
		MainActivity main = start(MainActivity.class);
		homeKey(main, "homekey");
		// Without a pattern, the Home broadcast starts nothing, and modify is refused with a
		// toast.
		assertNull("no gesture set: no lock", nextStarted(main));
		GuestureManagerActivity manager = start(GuestureManagerActivity.class);
		click(root(manager), R.id.guesture_manager_modify);
		assertEquals("未设置手势密码", toast());
		assertNull(nextStarted(manager));

		GuesturePasswordSetActivity set = start(GuesturePasswordSetActivity.class);
		draw(set, 0, 1, 2, 5, 8);
		draw(set, 2, 4, 6, 7);
		// The reset link, shown after a mismatched second drawing, clears its own text and forgets
		// the first drawing, so the next drawing is taken as a new first one.
		click(root(set), R.id.guesture_password_set_bottom_tip);
		assertEquals("", text(root(set), R.id.guesture_password_set_bottom_tip));
		draw(set, 2, 4, 6, 7);
		assertEquals("再次绘制解锁图案", text(root(set), R.id.guesture_password_set_tip));
		draw(set, 2, 4, 6, 7);
		assertEquals("2467", MyApplication.getAccount(app).getGesturePwd());

		// Another close-dialogs reason, such as "recentapps", does not lock.
		homeKey(main, "recentapps");
		assertNull("only Home locks", nextStarted(main));
		homeKey(main, "homekey");
		GuesturePasswordActivity check = start(GuesturePasswordActivity.class, nextStarted(main));
		// Back on the lock screen leaves it open; only the right pattern finishes it.
		check.onBackPressed();
		assertFalse("back does not pass the lock", check.isFinishing());
		draw(check, 2, 4, 6, 7);
		assertTrue(check.isFinishing());
	}

	/** Logs in and sets the pattern 0-1-2-5-8 through the setting screen; returns the home screen. */
	MainActivity withGesture() {
		// The setting screen is opened directly; drawing the same pattern twice saves it for the
		// logged-in account.
		logIn(PHONE, PWD);
		MainActivity main = start(MainActivity.class);
		GuesturePasswordSetActivity set = start(GuesturePasswordSetActivity.class);
		draw(set, 0, 1, 2, 5, 8);
		draw(set, 0, 1, 2, 5, 8);
		return main;
	}

	/** The system's broadcast when Home is pressed; Android hands a receiver the activity that registered it (Robolectric its ContextImpl). */
	static void homeKey(Activity main, String reason) {
		Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
		// Receivers are matched by action only and called with main as context; if none is
		// registered for the action, nothing is delivered.
		for (ShadowApplication.Wrapper w : shadowOf(main.getApplication()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(home.getAction())) {
				w.broadcastReceiver.onReceive(main, home);
			}
		}
		idle();
	}

	/** Draws the points' pattern on the screen's lock view as a finger would. */
	static void draw(Activity screen, int... pts) {
		// The setting and check screens hold their lock views under different ids.
		View v = screen.findViewById(screen instanceof GuesturePasswordSetActivity ? R.id.guesture_password_set_gl : R.id.guesture_password_gl);
		// The grid is taken as the largest centred square in the view, s on a side.
		float s = Math.min(v.getWidth(), v.getHeight());
		long t = SystemClock.uptimeMillis();
		for (int n = 0; n < pts.length; n++) {
			int i = pts[n];
			// Point i sits at column i % 3 and row i / 3, and a cell's centre lies (2k + 1) / 6 of
			// s from the square's corner. For example, a 300 by 400 view gives s = 300 and a
			// vertical offset of 50, so point 5 lands at x = 300 * 5 / 6 = 250 and y = 50 + 300 *
			// 3 / 6 = 200.
			float x = (v.getWidth() - s) / 2 + s * (2 * (i % 3) + 1) / 6, y = (v.getHeight() - s) / 2 + s * (2 * (i / 3) + 1) / 6;
			// All events share the down time t and come 50 ms apart; the first point is
			// ACTION_DOWN and the others ACTION_MOVE.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 50, n == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (n == pts.length - 1) {
				// The finger lifts 20 ms after the last point, which ends the drawing; an empty
				// pts sends no events at all.
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 50 + 20, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		idle();
	}
}
