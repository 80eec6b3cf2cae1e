package com.android.ctcf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.util.SmsSendListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import loanserver.LoanServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: a fresh logged-out app against the backend replacement, and a user's hands. */
@RunWith(HostRunner.class)
public abstract class AppTest {

	protected final LoanServer server = HostRunner.server;
	protected MyApplication app;

	@Before
	public void freshApp() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// static state of the app outlives one test's application
		MyApplication.quitLogin(app);
		// The field is static, so one test's login token would otherwise reach the next test. The
		// name must match BaseActivity's declared field, or getDeclaredField throws.
		Field token = BaseActivity.class.getDeclaredField("token");
		token.setAccessible(true);
		token.set(null, null);
		// The listener is built only to reach setLeftTime; zero leaves no countdown from an
		// earlier test, so a code can be asked for at once.
		new SmsSendListener(null, "01").setLeftTime(0);
	}

	/** Logs in through the real login screen, as a user would; returns the account the app keeps. */
	public com.android.ctcf.entity.Account logIn(String phone, String password) {
		Activity login = start(com.android.ctcf.activity.login.LoginActivity.class);
		type(root(login), R.id.login_phone, phone);
		type(root(login), R.id.login_password, password);
		click(root(login), R.id.login_btn);
		waitUntil("login", login::isFinishing);
		return MyApplication.getAccount(app);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while Volley's threads talk to the server, until the condition holds. */
	public static void waitUntil(String what, BooleanSupplier done) {
		// The deadline is wall-clock time, because Volley's threads run in real time and are not
		// driven by the looper.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Responses reach the app only through the main looper, so it is idled before every
			// check.
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop. The latest toast usually holds the app's
				// refusal message.
				fail("timed out waiting for " + what + "; last toast: " + toast());
			}
			try {
				// The short sleep gives the background threads time to run instead of spinning.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The fragment that the main screen shows. */
	public static Fragment shown(MainActivity main) {
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** A finger's tap at the middle of a view. */
	public static void tap(View view) {
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** A finger's tap at (x, y) within a view. */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up land on the same point 50 ms apart, so the view sees a tap rather than a
		// drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// Advancing the clock runs delayed posts that a real tap would trigger, such as a click
		// that is handled after the pressed state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	public static <A extends Activity> A start(Class<A> type, Intent intent) {
		// setup() runs create, start, resume and visible before the looper is idled.
		A activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static <A extends Activity> A start(Class<A> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Every text shown under a view, one a line, as a person reads the screen. */
	public static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// isShown is false if this view or any ancestor is hidden, so a whole hidden subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so no blank lines appear.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
