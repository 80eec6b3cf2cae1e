/*
 * Robolectric tests of the More tab and the screens it leads to: notices, push-opened
 * notifications, password change, feedback, the hotline and manager call dialogs, and the update
 * download. Each test logs in through the shared helpers when it needs an account. It then starts
 * activities, taps or types into their views, and waits on the looper until the screen or the
 * server's stored JSON shows the effect. Server state is read by reflection through stored(),
 * which turns whatever an accessor returns back into a JSON array; isRead() looks through the
 * messages of one fixed account.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.more.IssueActivity;
import com.android.ctcf.activity.more.ModifyPassWordActivity;
import com.android.ctcf.activity.more.MoreFragment;
import com.android.ctcf.activity.notice.NoticeDetailActivity;
import com.android.ctcf.activity.notice.NoticeListActivity;
import com.android.ctcf.adapter.NoticeListAdapter;
import com.android.ctcf.dialog.UpdateDialog;
import com.android.ctcf.util.SharePreferenceHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MoreTest extends AppTest {

	/**
	 * Before any login the tab offers the login button and hides the user panel, the unread badge
	 * and the logout entry; after logIn the tab is opened again in a fresh MainActivity.
	 */
	@Test
	public void moreTabShowsLoggedOutStateThenTheAccountAndItsUnreadCount() {
		View more = moreTab(start(MainActivity.class));
		assertTrue(more.findViewById(R.id.more_login_btn).isShown());
		assertFalse(more.findViewById(R.id.more_user_info_panel).isShown());
		assertFalse(more.findViewById(R.id.more_message_count).isShown());
		assertFalse(more.findViewById(R.id.login_out).isShown());

		logIn("13700008003", "more803");
		View in = moreTab(start(MainActivity.class));
		// The unread count reaches the tab only after the server answers, so the badge is polled
		// rather than checked at once.
		waitUntil("the unread count", () -> in.findViewById(R.id.more_message_count).isShown());
		assertEquals("2", text(in, R.id.more_message_count));
		assertEquals("郑八", text(in, R.id.more_user_name));
		// The phone is shown masked: the first three and last four digits stay and the middle four
		// become asterisks.
		assertEquals("137****8003", text(in, R.id.more_user_phone));
		assertEquals("未开启", text(in, R.id.more_guesture_password_state));
		assertFalse(in.findViewById(R.id.more_login_btn).isShown());
		assertTrue(in.findViewById(R.id.login_out).isShown());
	}

	@Test
	public void noticesAreReadDeletedRefreshedAndClearedOnTheServer() throws Exception {
		logIn("13700008001", "msg801");
		NoticeListActivity notices = start(NoticeListActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) notices.findViewById(R.id.notice_list_content);
		ListView list = pull.getRefreshableView();
		// getCount includes the pull-to-refresh header, since the adapter is wrapped in a
		// HeaderViewListAdapter. So 4 here means three notices, 3 after the delete means two, and
		// 1 after the clear leaves only the header.
		waitUntil("the notices", () -> list.getCount() == 4);
		assertTrue(screenText(list).contains("[还款消息]\n到期提醒\n您的第2期还款将于本月20日到期。"));
		// Child 0 is the header, so child 1 is the first notice, which is still unread.
		View unread = list.getChildAt(1);
		assertTrue(unread.findViewById(R.id.notice_item_is_read).isShown());
		// Tapping the row marks only that notice read on the server: 821 changes is_read to 1
		// while 822 stays 0.
		tap(unread.findViewById(R.id.notice_item_swipe));
		waitUntil("the read mark", () -> isRead("821") == 1);
		assertEquals(0, isRead("822"));

		// Position 0 is the header; clicking it reloads the list, and the header's pull-down and
		// last-update text shows that the reload ended.
		shadowOf(list).performItemClick(0);
		waitUntil("the reload", () -> screenText(list).contains("下拉刷新\n最后更新"));
		assertFalse(list.getChildAt(1).findViewById(R.id.notice_item_is_read).isShown());

		// the swipe library refills a recycled row, here the read one, for another notice
		View row = list.getChildAt(1);
		((NoticeListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).fillValues(1, row);
		// Refilled for position 1, the second notice (822, still unread), the row shows the unread
		// mark again.
		assertTrue(row.findViewById(R.id.notice_item_is_read).isShown());
		// The left swipe uncovers the row's delete menu, and clicking it removes 822 both from the
		// list and from the server's stored messages.
		swipeLeft(row.findViewById(R.id.notice_item_swipe));
		assertTrue(row.findViewById(R.id.notice_item_menu).isShown());
		click(row, R.id.notice_item_menu);
		waitUntil("the delete", () -> list.getCount() == 3);
		// isRead gives -1 once the id is no longer among the stored messages.
		assertEquals(-1, isRead("822"));
		assertEquals(2, stored("messages", "13700008001").size());

		// The action bar's menu image asks for confirmation before clearing every message.
		click(root(notices), R.id.ui_action_bar_menu_image);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确认清空全部消息？", text(confirm.getWindow().getDecorView(), R.id.ui_custom_dialog_message));
		click(confirm.getWindow().getDecorView(), R.id.ui_custom_dialog_positive);
		waitUntil("the clear", () -> list.getCount() == 1);
		assertEquals(0, stored("messages", "13700008001").size());
		// the session ended on the server: the failed pull ends too
		Method drop = server.getClass().getDeclaredMethod("dropToken", String.class);
		drop.setAccessible(true);
		drop.invoke(server, MyApplication.getAccount(app).ssoToken);
		shadowOf(list).performItemClick(0);
		waitUntil("the failed reload", () -> screenText(list).startsWith("下拉刷新"));
		assertEquals("查询失败", toast());

		// The detail screen shows the text passed under NOTICE_CONTENT.
		Intent detail = new Intent(app, NoticeDetailActivity.class).putExtra(NoticeDetailActivity.NOTICE_CONTENT, "正文");
		assertEquals("正文", text(root(start(NoticeDetailActivity.class, detail)), R.id.notice_detail_content));
	}

	/**
	 * With nobody logged in, the opened-notification broadcast leads to LoginActivity. A login
	 * there then goes on to the notice list, and once logged in the same broadcast opens the
	 * notice list directly.
	 */
	@Test
	public void openedPushLeadsToNoticesOrThroughLoginToThem() {
		Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
		app.sendBroadcast(opened);
		idle();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity screen = start(LoginActivity.class, login);
		type(root(screen), R.id.login_phone, "13700008003");
		type(root(screen), R.id.login_password, "more803");
		click(root(screen), R.id.login_btn);
		waitUntil("login", screen::isFinishing);
		assertEquals(NoticeListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

		app.sendBroadcast(opened);
		idle();
		assertEquals(NoticeListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordChangeLogsOutAndTheNewPasswordLogsIn() {
		logIn("13700008002", "old802");
		MainActivity main = start(MainActivity.class);
		click(moreTab(main), R.id.fragment_more_modify_pwd_ll);
		Intent change = nextStarted(main);
		ModifyPassWordActivity modify = start(ModifyPassWordActivity.class, change);
		View v = root(modify);
		type(v, R.id.modify_password_old_edt, "old802");
		type(v, R.id.modify_password_new_edt, "new802x");
		type(v, R.id.modify_password_new_again_edt, "new802x");
		click(v, R.id.modify_password_btn);
		waitUntil("the change", modify::isFinishing);
		assertEquals("修改成功", toast());
		// Robolectric does not deliver the finished activity's result on its own, so it is handed
		// to MainActivity here; that RESULT_OK logs the account out and starts the login screen.
		shadowOf(main).receiveResult(change, Activity.RESULT_OK, null);
		idle();
		assertFalse(MyApplication.isLogin(app));
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// logIn returns the account, so a successful login with the new password proves the server
		// stored it.
		assertEquals("13700008002", logIn("13700008002", "new802x").account);
	}

	@Test
	public void feedbackIsStoredOnTheServer() {
		logIn("13700008003", "more803");
		// A controller is kept so the activity, which finishes right after the click, can be
		// paused, stopped and destroyed once the server has the feedback.
		ActivityController<IssueActivity> c = Robolectric.buildActivity(IssueActivity.class).setup();
		IssueActivity issue = c.get();
		// The typed text has spaces around it; the stored content is checked without them.
		type(root(issue), R.id.issue_content, "  还款日能否提前一天提醒我？  ");
		click(root(issue), R.id.issue_btn);
		assertTrue(issue.isFinishing());
		// The activity finishes before the server stores anything, so the feedback list is polled.
		waitUntil("the stored feedback", () -> stored("feedback").size() > 0);
		c.pause().stop().destroy();
		JsonArray all = stored("feedback");
		JsonObject last = all.get(all.size() - 1).getAsJsonObject();
		assertEquals("还款日能否提前一天提醒我？", last.get("content").getAsString());
		// 813 is the server's user id for the account logged in above.
		assertEquals("813", last.get("user_id").getAsString());
	}

	@Test
	public void formsCheckTheirFieldsAndLoggedOutScreensRefuseOrUseDefaults() {
		// Logged out, IssueActivity finishes at once with the please-log-in toast, and the hotline
		// dialog shows a default number.
		assertTrue(start(IssueActivity.class).isFinishing());
		assertEquals("请先登录", toast());
		click(moreTab(start(MainActivity.class)), R.id.more_make_call);
		assertEquals("400-555-0100", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ui_custom_dialog_message));

		logIn("13700008003", "more803");
		View issue = root(start(IssueActivity.class));
		// Each pair is typed content and expected toast: a blank gives the empty-content message,
		// and nine characters fall short of the 10-100 range.
		for (String[] t : new String[][] {{" ", "请输入反馈内容"}, {"123456789", "请输入10-100个字！"}}) {
			type(issue, R.id.issue_content, t[0]);
			click(issue, R.id.issue_btn);
			assertEquals(t[1], toast());
		}
		// Started directly with only an id extra; each step row is old, new and repeated password,
		// then the toast expected for it.
		ModifyPassWordActivity modify = start(ModifyPassWordActivity.class, new Intent(app, ModifyPassWordActivity.class).putExtra("id", "803"));
		View v = root(modify);
		// The rows cover an empty old password, an empty new one, and two new passwords that
		// differ.
		String[][] steps = {{"", "", "", "请输入原密码"}, {"x", "", "", "请输入新密码"}, {"x", "new1", "new2", "2次密码输入不一致"}};
		for (String[] t : steps) {
			type(v, R.id.modify_password_old_edt, t[0]);
			type(v, R.id.modify_password_new_edt, t[1]);
			type(v, R.id.modify_password_new_again_edt, t[2]);
			click(v, R.id.modify_password_btn);
			assertEquals(t[3], toast());
		}
		// Making the repeat equal to new1 passes every local check, so the request reaches the
		// server, which refuses the old password x and leaves the screen open.
		type(v, R.id.modify_password_new_again_edt, "new1");
		click(v, R.id.modify_password_btn);
		waitUntil("the server's refusal", () -> "原密码错误".equals(toast()));
		assertFalse(modify.isFinishing());
	}

	@Test
	public void managerCallDialsThePhoneFromTheServer() throws Exception {
		logIn("13700008003", "more803");
		MainActivity main = start(MainActivity.class);
		View more = moreTab(main);
		// phone is a private field of MoreFragment, filled when the server answers; the call
		// button is tapped only after it is non-empty.
		Field phone = MoreFragment.class.getDeclaredField("phone");
		phone.setAccessible(true);
		Object tab = main.getSupportFragmentManager().findFragmentById(R.id.container);
		waitUntil("the manager's phone", () -> {
			try {
				return phone.get(tab) != null && !"".equals(phone.get(tab));
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		click(more, R.id.more_make_call);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("021-55506699", text(dialog, R.id.ui_custom_dialog_message));
		assertEquals("拨打", text(dialog, R.id.ui_custom_dialog_positive));
		// The positive button starts ACTION_CALL with a tel: URI built from the same number the
		// dialog showed.
		click(dialog, R.id.ui_custom_dialog_positive);
		Intent call = nextStarted(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:021-55506699"), call.getData());
	}

	@Test
	public void updateQueuesTheServersFileShowsProgressAndCancels() {
		MainActivity main = start(MainActivity.class);
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// the host numbers downloads from 0, a device from 1 (the dialog takes 0 for none): use up 0
		dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse(server.baseUrl()))));
		View more = moreTab(main);
		// The new-version badge shows once the version check has answered.
		waitUntil("the version check", () -> more.findViewById(R.id.more_new_app).isShown());
		click(more, R.id.more_update);
		UpdateDialog update = (UpdateDialog) main.getSupportFragmentManager().findFragmentByTag("updateDialog");
		View d = update.getDialog().getWindow().getDecorView();
		// Without WiFi the dialog asks before downloading; confirming queues exactly one request,
		// since the one queued above was removed.
		assertEquals("当前状态没有连接WiFi，是否下载", text(d, R.id.update_content));
		click(d, R.id.update_confirm);
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals(server.baseUrl() + "download/ctcf-2.0.0.apk", shadowOf(request).getUri().toString());
		// The destination file name ends with the server's version, and the source is the server's
		// download path.
		assertTrue(shadowOf(request).getDestination().toString().endsWith("V2.0.0.apk"));
		// A change on the downloads URI reaches the dialog's observer, which shows the progress
		// bar and the back button.
		main.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
		idle();
		assertTrue(d.findViewById(R.id.update_progress).isShown());
		assertTrue(d.findViewById(R.id.update_back).isShown());
		// Cancel removes the queued request, dismisses the dialog fragment and unregisters the
		// downloads observer.
		click(d, R.id.update_cancel);
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("updateDialog"));
		assertTrue(shadowOf(main.getContentResolver()).getContentObservers(Uri.parse("content://downloads/my_downloads")).isEmpty());

		click(more, R.id.more_update);
		click(update.getDialog().getWindow().getDecorView(), R.id.update_confirm);
		c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		long second = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		// The second download is marked successful and its completion is broadcast with its id.
		shadowOf(shadowOf(dm).getRequest(second)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, second));
		idle();
		// the host's download manager names no local file: the package and signature check refuses it
		assertEquals("更新异常", toast());
		// The completed id stays saved under downProjectId, and the dialog closes without starting
		// any activity.
		assertEquals(second, SharePreferenceHelper.getInstance(app).getLong("downProjectId", 0));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("updateDialog"));
		assertNull(nextStarted(main));
	}

	/** Taps 更多 once the home tab has shown its banners, as a user would. */
	private View moreTab(MainActivity main) {
		// The ViewPager's adapter is set only once the home tab is ready; tapping before that
		// could race its setup.
		waitUntil("the home tab", () -> ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter() != null);
		click(root(main), R.id.main_menu_more);
		// The decor root is returned, so later lookups search the whole activity and not only the
		// tab's fragment.
		return root(main);
	}

	/** What the server stored, read through one of its test accessors (its Gson classes live outside the sandbox). */
	private JsonArray stored(String accessor, String... args) {
		try {
			// Every argument is typed as String, so getMethod finds the accessor with that many
			// String parameters; with no arguments it looks up a no-argument accessor.
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			return JsonParser.parseString(server.getClass().getMethod(accessor, types).invoke(server, (Object[]) args).toString()).getAsJsonArray();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns is_read of the given notice among the fixed account's messages, or -1 when no
	 * message has that id.
	 */
	private int isRead(String id) {
		for (JsonElement e : stored("messages", "13700008001")) {
			if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
				return e.getAsJsonObject().get("is_read").getAsInt();
			}
		}
		return -1;
	}

	/**
	 * Sends three touch events 30 ms apart at mid height, from 10 px inside the right edge to 10
	 * px from the left edge; with a 300 px row that is 290, 150 and then 10. idle lets the swipe
	 * layout settle.
	 */
	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 10f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, v.getWidth() / 2f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10f, y, 0));
		idle();
	}
}
