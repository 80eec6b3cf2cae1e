/*
 * Exercises the loan application path under Robolectric: the amount and term screen, the detail
 * form with its field checks and server replies, the city picker, and the store list with its map.
 * Screens are chained by taking the intent an activity asked to start, starting the target with
 * it, and feeding results back through receiveResult, as pickCity and the login step do. The
 * shared server keeps applications by phone, so a second application for a phone already stored
 * leads to the refusal dialog. The helpers detail, pickCity, filter and assertMyLoanTab carry the
 * steps the tests repeat.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.ctcf.activity.CityActivity;
import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.loan.LoanApplyActivity;
import com.android.ctcf.activity.loan.LoanApplyDetailActivity;
import com.android.ctcf.activity.loan.LoanApplySuccesActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.my_loan.MyLoanFragment;
import com.android.ctcf.activity.product.ProductListActivity;
import com.android.ctcf.activity.store.StoreListActivity;
import com.android.ctcf.activity.store.StoreMapActivity;
import com.android.ctcf.dialog.CustomDialog;
import com.android.ctcf.entity.City;
import com.baidu.mapapi.map.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoanApplyTest extends AppTest {

	@Test
	public void barsAndButtonsSetAmountTermAndEstimateThenApplyOpensDetail() {
		LoanApplyActivity a = start(LoanApplyActivity.class);
		// A short idle lets the initial amount, term and estimate appear before they are read.
		shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
		View r = root(a);
		assertEquals("1万元", text(r, R.id.loan_apply_money_text));
		assertEquals("12个月", text(r, R.id.loan_apply_month_text));
		// The expected figures fit principal/months plus 1.5% to 2.9% of the principal per month:
		// 10000/12 = 833.33, plus 150 and 290; for 20000 over 24, 833.33 plus 300 and 580.
		assertEquals("983.33-1123.33", text(r, R.id.loan_apply_month_money));
		// One plus step moves the amount by 1万 and the term by 12 months.
		click(r, R.id.loan_apply_money_plus);
		click(r, R.id.loan_apply_month_plus);
		assertEquals("2万元", text(r, R.id.loan_apply_money_text));
		assertEquals("24个月", text(r, R.id.loan_apply_month_text));
		assertEquals("1133.33-1413.33", text(r, R.id.loan_apply_month_money));
		((SeekBar) a.findViewById(R.id.loan_apply_money_seekbar)).setProgress(4);
		// After the bar is set to 4, one minus shows 4万, which fits progress 0 showing 1万 as at
		// the start (4 gives 5万, then minus gives 4万).
		click(r, R.id.loan_apply_money_minus);
		assertEquals("4万元", text(r, R.id.loan_apply_money_text));
		click(r, R.id.loan_apply_month_minus);
		assertEquals("12个月", text(r, R.id.loan_apply_month_text));
		// With no product chosen, the product panel opens the product list.
		click(r, R.id.loan_apply_prod_pannel);
		assertEquals(ProductListActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// The detail receives the amount in 万 and the term in months as ints, here 4 and 12.
		click(r, R.id.loan_apply_btn);
		Intent i = nextStarted(a);
		assertEquals(LoanApplyDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(4, i.getIntExtra(LoanApplyDetailActivity.APPLY_MONEY, 0));
		assertEquals(12, i.getIntExtra(LoanApplyDetailActivity.APPLY_MONTH, 0));
	}

	@Test
	public void newUserAppliesAndRegistersThenTheSamePhoneGets409AndLeadsToMyLoan() throws Exception {
		// No other test here uses this phone, so the first application meets no stored one.
		String phone = "13700006001";
		LoanApplyDetailActivity d = detail(3, 36);
		View r = root(d);
		type(r, R.id.apply_detail_name, "王五");
		type(r, R.id.apply_detail_phone, phone);
		// Tapping the address opens the city picker, which pickCity then follows.
		click(r, R.id.apply_detail_address);
		pickCity(d, "bj", "北京");
		assertEquals("北京", text(r, R.id.apply_detail_address));
		// Showing the registration part changes the submit label, checked on the next line.
		click(r, R.id.apply_detail_hid_reg);
		assertEquals("提交申请并注册", text(r, R.id.apply_detail_sub_btn));
		click(r, R.id.apply_detail_sms_btn);
		// The code is sent asynchronously, so the test waits until the server has recorded one for
		// the phone and types that code.
		waitUntil("code", () -> server.lastCode(phone, "01") != null);
		type(r, R.id.apply_detail_sms_code, server.lastCode(phone, "01"));
		type(r, R.id.apply_detail_password, "secret6");
		click(r, R.id.apply_detail_reg_checkbox);
		click(r, R.id.apply_detail_sub_btn);
		// A successful submit finishes the detail, so finishing is the signal to read the started
		// intent.
		waitUntil("success", d::isFinishing);
		Intent i = nextStarted(d);
		String stored = stored(phone);
		// An amount of 3 from detail(3, 36) is stored as "30000", together with the chosen city.
		assertTrue(stored, stored.contains("\"city\":\"北京\"") && stored.contains("\"loan_amount\":\"30000\""));
		View s = root(start(LoanApplySuccesActivity.class, i));
		assertEquals("30000", text(s, R.id.loan_success_amount));
		assertEquals("36", text(s, R.id.loan_success_month));
		assertEquals(phone, text(s, R.id.loan_success_phone));

		// The same phone applies again, so the server already holds an application for it.
		d = detail(1, 12);
		r = root(d);
		type(r, R.id.apply_detail_name, "王五");
		type(r, R.id.apply_detail_phone, phone);
		click(r, R.id.apply_detail_address);
		pickCity(d, "上", "上海");
		click(r, R.id.apply_detail_sub_btn);
		waitUntil("409 dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertTrue(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该手机已有贷款申请"));
		// The positive button on the refusal dialog starts LoginActivity while logged out.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_custom_dialog_positive).performClick();
		Intent login = nextStarted(d);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity l = start(LoginActivity.class, login);
		type(root(l), R.id.login_phone, phone);
		type(root(l), R.id.login_password, "secret6");
		click(root(l), R.id.login_btn);
		waitUntil("login", l::isFinishing);
		// The login's result is delivered back to the detail, which then starts MainActivity aimed
		// at the my-loan tab.
		shadowOf(d).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		assertMyLoanTab(nextStarted(d));
	}

	@Test
	public void detailChecksItsFieldsInOrderAndShowsServerRefusals() {
		LoanApplyDetailActivity d = detail(1, 12);
		View r = root(d);
		// Each step fixes one field and submits again, so the toasts prove the order of checks:
		// name, phone, phone format, city, code, password, agreement.
		refuses(r, "请输入贷款人姓名");
		type(r, R.id.apply_detail_name, "赵六");
		refuses(r, "请填写手机号码");
		type(r, R.id.apply_detail_phone, "12345");
		refuses(r, "请填写有效的手机号码");
		type(r, R.id.apply_detail_phone, "13700006002");
		refuses(r, "请选择所在城市");
		click(r, R.id.apply_detail_address_icon);
		pickCity(d, "tianjin", "天津");
		click(r, R.id.apply_detail_hid_reg);
		refuses(r, "请填写短信验证码");
		// A code the server never sent gets through the local checks and is refused by the server
		// with the toast awaited below.
		type(r, R.id.apply_detail_sms_code, "000000");
		refuses(r, "请填写登录密码");
		type(r, R.id.apply_detail_password, "secret6");
		refuses(r, "请先阅读示例贷注册协议");
		click(r, R.id.apply_detail_reg_checkbox);
		click(r, R.id.apply_detail_sub_btn);
		waitUntil("refusal", () -> "短信验证码错误".equals(toast()));
		// A server refusal leaves the detail open for another try.
		assertFalse(d.isFinishing());
		click(r, R.id.apply_detail_hid_reg);
		assertEquals("提交申请", text(r, R.id.apply_detail_sub_btn));

		// logged in: no registration part, and the 409 dialog leads straight to my loans
		logIn("13800138002", "pass5678");
		d = detail(1, 12);
		r = root(d);
		// Logged in, neither the registration toggle nor the action bar menu is shown.
		assertFalse(d.findViewById(R.id.apply_detail_hid_reg).isShown());
		assertFalse(d.findViewById(R.id.ui_action_bar_menu).isShown());
		type(r, R.id.apply_detail_name, "李娜");
		type(r, R.id.apply_detail_phone, "13800138002");
		click(r, R.id.apply_detail_address);
		pickCity(d, "SH", "上海");
		click(r, R.id.apply_detail_sub_btn);
		waitUntil("409 dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		// Logged in, the dialog's positive button goes to MainActivity with no login step in
		// between.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_custom_dialog_positive).performClick();
		assertMyLoanTab(nextStarted(d));
	}

	@Test
	public void aChosenProductFixesThePanelAndCapsTheAmount() {
		Intent i = new Intent(app, LoanApplyActivity.class);
		i.putExtra(LoanApplyActivity.PRODUCT_ID, "3");
		i.putExtra(LoanApplyActivity.PRODUCT_NAME, "小额速贷");
		i.putExtra(LoanApplyActivity.PRODUCT_AMOUNT_MIN, 1);
		i.putExtra(LoanApplyActivity.PRODUCT_AMOUNT_MAX, 5);
		LoanApplyActivity a = start(LoanApplyActivity.class, i);
		View r = root(a);
		assertEquals("小额速贷", text(r, R.id.apply_prod_title));
		// The product's maximum of 5 becomes the top label.
		assertEquals("5", text(r, R.id.loan_apply_money_max));
		assertFalse(a.findViewById(R.id.apply_prod_to_right).isShown());
		// Six plus steps from the minimum of 1 would pass 5, yet the amount stays at 5万, showing
		// the cap.
		for (int k = 0; k < 6; k++) {
			click(r, R.id.loan_apply_money_plus);
		}
		assertEquals("5万元", text(r, R.id.loan_apply_money_text));
		click(r, R.id.loan_apply_prod_pannel);
		// With a product fixed, the panel starts nothing.
		assertNull(nextStarted(a));
		click(r, R.id.loan_apply_btn);
		Intent next = nextStarted(a);
		assertEquals(5, next.getIntExtra(LoanApplyDetailActivity.APPLY_MONEY, 0));
		// The fixed product id is passed on with the capped amount.
		assertEquals("3", next.getStringExtra(LoanApplyDetailActivity.PRODUCT_ID));
	}

	private static void refuses(View r, String toast) {
		click(r, R.id.apply_detail_sub_btn);
		// The toast read is compared right after the submit, so each call checks the message that
		// submit produced.
		assertEquals(toast, toast());
	}

	/** The intent leads an open MainActivity to the 我的贷款 tab. */
	private void assertMyLoanTab(Intent main) {
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// A fresh MainActivity gets the intent through newIntent, as an activity already open
		// would, and an idle lets the tab switch happen.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.newIntent(main);
		idle();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyLoanFragment);
	}

	@Test
	public void cityListIsSortedByInitialFiltersAndReturnsTheTappedCity() throws Exception {
		CityActivity c = start(CityActivity.class);
		ListView list = (ListView) c.findViewById(R.id.listview);
		// Forty cities are listed, from 北京 first to 郑州 last.
		assertEquals(40, list.getAdapter().getCount());
		assertEquals("北京", cityName(list, 0));
		assertEquals("郑州", cityName(list, 39));
		// Rows of each initial are shown under a letter heading, so the screen text starts with B,
		// then C with its cities.
		assertTrue(screenText(list), screenText(list).startsWith("B\n北京\nC\n长春\n成都\n"));
		String prev = "";
		// Initials must never decrease; the empty start string compares at or below any initial.
		for (int i = 0; i < 40; i++) {
			String initial = ((City) list.getAdapter().getItem(i)).city_initial;
			assertTrue(prev.compareTo(initial) <= 0);
			prev = initial;
		}
		// Letter queries in either case, Chinese characters and queries with surrounding spaces
		// are all expected to match, and an empty query restores all 40.
		assertEquals("[上海, 石家庄, 沈阳, 深圳]", filter(c, "sh").toString());
		assertEquals("[苏州, 深圳]", filter(c, "SZ").toString());
		assertEquals("[南昌, 南京, 南宁]", filter(c, "南").toString());
		assertEquals("[乌鲁木齐]", filter(c, " wulu ").toString());
		assertEquals(40, filter(c, "").size());
		filter(c, "shenz");
		// a tap on the shown row while the next search has filtered but not yet shown its result
		type(root(c), R.id.input_search_query, "s");
		CountDownLatch searched = new CountDownLatch(1);
		// The serial executor runs tasks in order, so once this task counts down the search queued
		// before it has finished, while the main looper has not yet shown its result.
		AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown);
		searched.await();
		// The tap must return the city that row shows, 深圳 with its id, not the one the unshown
		// result puts at position 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(c.isFinishing());
		assertEquals("深圳", shadowOf(c).getResultIntent().getStringExtra(CityActivity.CITY_NAME));
		assertEquals("440300", shadowOf(c).getResultIntent().getStringExtra(CityActivity.CITY_ID));
	}

	@Test
	public void storesOfDefaultCityThenOfChosenCitiesAndTheMapBubbleToggles() {
		StoreListActivity s = start(StoreListActivity.class);
		ListView list = (ListView) s.findViewById(R.id.store_list_content);
		// The default city is expected to have two stores.
		waitUntil("stores", () -> list.getAdapter().getCount() == 2);
		assertTrue(screenText(list).contains("浦东门店"));
		s.findViewById(R.id.ui_action_bar_menu_image).performClick();
		pickCity(s, "beij", "北京");
		waitUntil("beijing", () -> screenText(list).contains("朝阳门店"));
		assertEquals("北京", text(root(s), R.id.ui_action_bar_menu));
		assertEquals(1, list.getAdapter().getCount());
		s.findViewById(R.id.ui_action_bar_menu).performClick();
		pickCity(s, "深", "深圳");
		// A city with no stores shows the hint and an empty list.
		waitUntil("hint", () -> s.findViewById(R.id.stroe_list_hint).isShown());
		assertEquals(0, list.getAdapter().getCount());
		s.findViewById(R.id.ui_action_bar_menu).performClick();
		pickCity(s, "sh", "上海");
		waitUntil("shanghai", () -> list.getAdapter().getCount() == 2);
		// The second Shanghai row opens the map for that store.
		list.performItemClick(list.getChildAt(1), 1, 1);
		StoreMapActivity m = start(StoreMapActivity.class, nextStarted(s));
		MapView mv = (MapView) m.findViewById(R.id.store_map);
		// The marker is the map view's first child and uses the map_point drawable.
		assertEquals(R.drawable.map_point, shadowOf(((ImageView) mv.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals("徐汇门店\n", screenText(mv));
		// Each click on the marker toggles its bubble text off and on again.
		mv.getChildAt(0).performClick();
		assertEquals("", screenText(mv));
		mv.getChildAt(0).performClick();
		assertEquals("徐汇门店\n", screenText(mv));
	}

	/** The server's record of the phone's application (through reflection: gson lives in another class loader). */
	private String stored(String phone) throws Exception {
		// String.valueOf turns a missing record into "null", which the assertion message then
		// shows.
		return String.valueOf(server.getClass().getMethod("application", String.class).invoke(server, phone));
	}

	private LoanApplyDetailActivity detail(int amount, int months) {
		Intent i = new Intent(app, LoanApplyDetailActivity.class);
		// The amount is in 万 and the term in months, both as ints.
		i.putExtra(LoanApplyDetailActivity.APPLY_MONEY, amount);
		i.putExtra(LoanApplyDetailActivity.APPLY_MONTH, months);
		return start(LoanApplyDetailActivity.class, i);
	}

	/** Follows the city picker the caller just opened, searches, taps the one city and hands the result back. */
	private void pickCity(Activity caller, String query, String name) {
		Intent open = nextStarted(caller);
		assertEquals(CityActivity.class.getName(), open.getComponent().getClassName());
		CityActivity c = start(CityActivity.class, open);
		// The first filtered row must be the named city, since row 0 is the one tapped.
		assertEquals(name, filter(c, query).get(0));
		ListView list = (ListView) c.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The picker's result goes back to the caller as an activity result, then an idle lets the
		// caller update its views.
		shadowOf(caller).receiveResult(open, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		idle();
	}

	private static List<String> filter(CityActivity c, String query) {
		ListView list = (ListView) c.findViewById(R.id.listview);
		Object before = list.getAdapter();
		type(root(c), R.id.input_search_query, query);
		// The wait ends only when the list has a different adapter object, so each search is
		// expected to install a new adapter.
		waitUntil("filter", () -> list.getAdapter() != before);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(cityName(list, i));
		}
		return names;
	}

	private static String cityName(ListView list, int i) {
		return ((City) list.getAdapter().getItem(i)).city_name;
	}
}
