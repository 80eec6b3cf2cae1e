package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.entity.Account;
import com.android.ctcf.entity.Banners;
import com.android.ctcf.entity.Count;
import com.android.ctcf.entity.MyLoan;
import com.android.ctcf.entity.Product;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanNewRequest;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.widget.HorizontalListView;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

/** The HTTP layer (LoanRequest, LoanNewRequest, LoanHttpClientStack) against the backend replacement. */
public class HttpLayerTest extends AppTest {

	@Test
	public void homeTabShowsTheBannersAndProductsOfTheServersData() throws Exception {
		JsonArray banners = seed("banners"), products = seed("products");
		MainActivity home = start(MainActivity.class);
		ViewPager pager = (ViewPager) home.findViewById(R.id.main_viewpager);
		HorizontalListView strip = (HorizontalListView) home.findViewById(R.id.main_product_list);
		waitUntil("banners and products", () -> pager.getAdapter() != null && strip.getChildCount() > 0);
		assertEquals("a dot per banner", banners.size(), ((ViewGroup) home.findViewById(R.id.main_ll_container)).getChildCount());
		assertEquals("the pager starts on the first banner", banners.size() * 1000, pager.getCurrentItem());
		assertEquals(products.size(), strip.getChildCount());
		for (int i = 0; i < products.size(); i++) {
			assertEquals(products.get(i).getAsJsonObject().get("name").getAsString(), text(strip.getChildAt(i), R.id.ui_product_hor_item_name));
		}
	}

	@Test
	public void loanRequestParsesObjectsListsNoDataAndErrorTitles() throws Exception {
		BaseActivity act = start(LoginActivity.class);
		Product product = send(act, HttpUrl.PRODUCT_DETAIL.url + "2", HttpUrl.PRODUCT_DETAIL.method, null, Product.class, 0).value;
		assertEquals("房易贷", product.name);
		assertTrue("image served by the server", product.image.startsWith(server.baseUrl() + "images/"));
		Banners banners = send(act, HttpUrl.BANNERS.url, HttpUrl.BANNERS.method, null, Banners.class, LoanRequest.RESPONSE_TYPE_JSON_ARRAY).value;
		assertEquals(seed("banners").size(), banners.data.size());
		Got<Account> nobody = send(act, HttpUrl.QUERY_ACCOUNT.url + "?filter%5Btelephone%5D=13700003999", HttpUrl.QUERY_ACCOUNT.method, null, Account.class, 0);
		assertTrue(nobody.done);
		assertNull("\"data\": null", nobody.value);
		assertNotNull("a known phone", send(act, HttpUrl.QUERY_ACCOUNT.url + "?filter%5Btelephone%5D=13800138001", HttpUrl.QUERY_ACCOUNT.method, null, Account.class, 0).value);
		VolleyError missing = send(act, HttpUrl.PRODUCT_DETAIL.url + "99", HttpUrl.PRODUCT_DETAIL.method, null, Product.class, 0).error;
		assertEquals(404, missing.networkResponse.statusCode);
		assertEquals("没有找到该内容", title(missing));
		// PATCH through the JDK's HttpURLConnection reaches its route: a wrong old password is refused there
		JSONObject change = new JSONObject().put("data", new JSONObject().put("type", "accounts").put("id_code", "wrong1").put("new_id_code", "newpass1"));
		VolleyError patch = send(act, HttpUrl.UPDATE_PASSWORD.url + "1", HttpUrl.UPDATE_PASSWORD.method, change, Account.class, 0).error;
		assertEquals(400, patch.networkResponse.statusCode);
		assertEquals("原密码错误", title(patch));
		// the login screen shows such a title as it is
		LoginActivity login = start(LoginActivity.class);
		type(root(login), R.id.login_phone, "13800138001");
		type(root(login), R.id.login_password, "wrong12");
		click(root(login), R.id.login_btn);
		waitUntil("the refusal", () -> "账号或密码错误".equals(toast()));
	}

	@Test
	public void loanNewRequestSendsItsFormThroughTheHttpClientStack() throws Exception {
		BaseActivity act = start(LoginActivity.class);
		MyLoan loan = form(act, HttpUrl.MY_LOAN, "{\"data\":{\"type\":\"myloan\",\"telephone\":\"13800138002\"}}", MyLoan.class).value;
		assertEquals("applications", loan.type);
		assertEquals("2", loan.application.flow_step);
		Got<MyLoan> none = form(act, HttpUrl.MY_LOAN, "{\"data\":{\"type\":\"myloan\",\"telephone\":\"13700003999\"}}", MyLoan.class);
		assertTrue(none.done);
		assertNull("no loan: null", none.value);
		VolleyError unknown = form(act, HttpUrl.REST_PASSWORD,
				"{\"data\":{\"telephone\":\"13700003998\",\"new_id_code\":\"abc1234\",\"t_code\":\"123456\"}}", Account.class).error;
		assertEquals(404, unknown.networkResponse.statusCode);
		assertEquals("未查询到手机关联账户", title(unknown));
	}

	@Test
	public void headersCarryTheTokenAndTheMediaType() throws Exception {
		BaseActivity act = start(LoginActivity.class);
		assertEquals("请先登录", title(send(act, HttpUrl.MESSAGE_COUNT.url, HttpUrl.MESSAGE_COUNT.method, null, Count.class, 0).error));
		// without BaseActivity's headers the server refuses the call
		Got<Product> bare = new Got<>();
		act.sendVolleyRequest(new LoanRequest<Product>(act, HttpUrl.PRODUCT_LIST.url, HttpUrl.PRODUCT_LIST.method, bare, Product.class), false);
		waitUntil("the bare call", () -> bare.done);
		assertEquals(406, bare.error.networkResponse.statusCode);
		assertEquals("不支持的接口版本", title(bare.error));
		logIn("13800138002", "pass5678");
		Count unread = send(act, HttpUrl.MESSAGE_COUNT.url, HttpUrl.MESSAGE_COUNT.method, null, Count.class, 0).value;
		assertTrue("the token's account", unread != null && unread.count >= 0);
	}

	/** Records what a request hands its listener. */
	static class Got<T> implements LoanRequest.LoanListener<T> {
		volatile boolean done;
		T value;
		VolleyError error;

		@Override
		public void onResponse(T response) {
			value = response;
			done = true;
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			error = e;
			done = true;
		}
	}

	static <T> Got<T> send(BaseActivity act, String url, int method, JSONObject json, Class<T> type, int responseType) {
		Got<T> got = new Got<>();
		act.sendRequest(new LoanRequest<T>(act, url, method, json, got, type).setResponseType(responseType), false);
		waitUntil(url, () -> got.done);
		return got;
	}

	static <T> Got<T> form(BaseActivity act, HttpUrl url, String json, Class<T> type) {
		Got<T> got = new Got<>();
		act.sendNewVolleyRequest(new LoanNewRequest<T>(act, url, Collections.singletonList(new BasicNameValuePair("post_req_json", json)), got, type), false);
		waitUntil(url.url, () -> got.done);
		return got;
	}

	/** errors.title of a 4xx answer, read as BaseActivity.handleResponseErr reads it. */
	static String title(VolleyError error) throws Exception {
		return new JSONObject(new String(error.networkResponse.data)).getJSONObject("errors").getString("title");
	}

	static JsonArray seed(String list) throws Exception {
		try (InputStreamReader in = new InputStreamReader(HttpLayerTest.class.getResourceAsStream("/loanserver/seed.json"), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray(list);
		}
	}
}
