/*
 * Drives the home tab and the screens it leads to under Robolectric, against the shared test
 * server whose base URL the tests read from server. Each test starts an activity, waits until data
 * loaded from the server is on screen, then taps views and checks the intent the activity asked to
 * start, often without starting that target. The home() helper is the common entry, and tests that
 * use it assume its wait for three strip items and a banner adapter has passed. tapBanner finds a
 * banner by its image URL, and dispatchers counts request threads so the promotion detail can be
 * shown to release them.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.loan.LoanApplyActivity;
import com.android.ctcf.activity.more.AboutUsActivity;
import com.android.ctcf.activity.news.NewsListActivity;
import com.android.ctcf.activity.product.ProductActivity;
import com.android.ctcf.activity.product.ProductListActivity;
import com.android.ctcf.activity.promotion.PromotionDetailActivity;
import com.android.ctcf.activity.store.StoreListActivity;
import com.android.ctcf.activity.web.WebViewActivity;
import com.android.ctcf.widget.HorizontalListView;
import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: home tab, products, promotions, news, about us and share. */
public class HomeTest extends AppTest {

	@Test
	public void homeBannersAdvanceByThemselvesAndOpenWhatTheirKindSays() {
		MainActivity main = home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.main_ll_container);
		// Five dots means five banners; tapBanner's item % 5 relies on that count.
		assertEquals(5, dots.getChildCount());
		int first = pager.getCurrentItem();
		// The enabled dot marks the current page, so after one automatic advance the enabled state
		// must move from dot 0 to dot 1.
		assertTrue(dots.getChildAt(0).isEnabled());
		// Three seconds of looper time with no touch must move the pager forward by exactly one
		// item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(first + 1, pager.getCurrentItem());
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());

		// Banners are tapped in pager order from first; tapBanner looks for images/banner(item % 5
		// + 1).png, so if first were 0, item first + 2 looks for banner3, the one expected to open
		// WebViewActivity with news/1.html.
		Intent i = tapBanner(main, pager, first);
		assertEquals(PromotionDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("promID"));
		i = tapBanner(main, pager, first + 1);
		assertEquals(ProductActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("prodId"));
		i = tapBanner(main, pager, first + 2);
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(server.baseUrl() + "news/1.html", i.getStringExtra("url"));
		i = tapBanner(main, pager, first + 3);
		assertEquals(AboutUsActivity.class.getName(), i.getComponent().getClassName());
		i = tapBanner(main, pager, first + 4);
		// The fifth kind of banner dials a number directly, so only the action and the tel: data
		// are checked.
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:400-555-0100", i.getDataString());
	}

	@Test
	public void homeStripGridAndShareOpenTheirScreens() {
		MainActivity main = home();
		HorizontalListView strip = (HorizontalListView) main.findViewById(R.id.main_product_list);
		View second = strip.getChildAt(1);
		// Tapping at the horizontal middle of the second child and the vertical middle of the
		// strip selects item index 1, whose product id is expected to be "2".
		tap(strip, second.getLeft() + second.getWidth() / 2f, strip.getHeight() / 2f);
		Intent i = nextStarted(main);
		assertEquals(ProductActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("prodId"));

		GridView grid = (GridView) main.findViewById(R.id.main_gridView);
		// Grid cells are expected in this order, and each tap is read back with its own
		// nextStarted call, so each cell is matched to the activity it opens.
		Class<?>[] opens = {ProductListActivity.class, StoreListActivity.class, AboutUsActivity.class, NewsListActivity.class};
		for (int k = 0; k < opens.length; k++) {
			View cell = grid.getChildAt(k);
			// Each tap lands in the centre of the cell, taken from its left and top offsets inside
			// the grid.
			tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
			assertEquals(opens[k].getName(), nextStarted(main).getComponent().getClassName());
		}

		click(root(main), R.id.main_share);
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser intent carries the real send intent in EXTRA_INTENT, which is where the
		// shared text is checked.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the share_text string, one space, then the site address.
		assertEquals(main.getString(R.string.share_text) + " http://www.lender.example", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void productListRefreshesAndItsDetailAppliesWithTheProduct() {
		ProductListActivity list = start(ProductListActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.prod_list_content);
		ListView rows = pull.getRefreshableView();
		// Rows load asynchronously, so the test waits for the adapter to exist and hold four rows
		// before reading text.
		waitUntil("products", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
		assertTrue(screenText(rows).contains("薪易贷"));
		// The click at position 0 is followed by a wait for the in-progress label to go and a
		// check for the last-updated label, so that position is treated as the refresh trigger
		// rather than a product.
		shadowOf(rows).performItemClick(0);
		waitUntil("refresh", () -> !screenText(rows).contains("正在刷新"));
		assertTrue(screenText(rows).contains("最后更新"));
		// Position 1 carries product id "1", one past the product ids because position 0 is taken
		// above.
		shadowOf(rows).performItemClick(1);
		Intent i = nextStarted(list);
		assertEquals("1", i.getStringExtra(ProductActivity.PROD_ID));

		// The detail is started with the intent the list produced, so the id flows from the list
		// into the detail.
		ProductActivity detail = start(ProductActivity.class, i);
		// The name is filled only after the server reply, so an empty name means the product has
		// not arrived yet.
		waitUntil("the product", () -> text(root(detail), R.id.prod_detail_name).length() > 0);
		assertEquals("薪易贷", text(root(detail), R.id.prod_detail_name));
		assertEquals("1~20万元", text(root(detail), R.id.prod_detail_amount));
		assertEquals("22-55周岁\n连续工作6个月以上", text(root(detail), R.id.prod_detail_qual));
		assertEquals("身份证\n工作证明\n银行流水", text(root(detail), R.id.prod_detail_doc));
		// Applying passes the loaded product on: id, name, the upper bound 20 of the "1~20" amount
		// range as an int, and the image URL.
		click(root(detail), R.id.apply_layout);
		Intent apply = nextStarted(detail);
		assertEquals(LoanApplyActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals("1", apply.getStringExtra(LoanApplyActivity.PRODUCT_ID));
		assertEquals("薪易贷", apply.getStringExtra(LoanApplyActivity.PRODUCT_NAME));
		assertEquals(20, apply.getIntExtra(LoanApplyActivity.PRODUCT_AMOUNT_MAX, 0));
		assertEquals(server.baseUrl() + "images/product1.png", apply.getStringExtra(LoanApplyActivity.PRODUCT_IMAGE));
	}

	@Test
	public void promotionsTabListsThemAndOpensTheDetail() {
		MainActivity main = home();
		click(root(main), R.id.main_menu_active);
		ListView rows = ((PullToRefreshListView) main.findViewById(R.id.prom_list_content)).getRefreshableView();
		// Three promotions are expected from the server; the test waits because the list fills
		// asynchronously.
		waitUntil("promotions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		assertTrue(screenText(rows).contains("推荐有礼"));
		// Here the click position equals the promotion id: position 2 gives PROM_ID "2".
		shadowOf(rows).performItemClick(2);
		Intent i = nextStarted(main);
		assertEquals("2", i.getStringExtra(PromotionDetailActivity.PROM_ID));
		// The count of NetworkDispatcher threads is taken before the detail exists, so it can
		// serve as the baseline after the detail is destroyed.
		long threads = dispatchers();
		// A controller is used instead of start so the detail can be paused, stopped and destroyed
		// below.
		ActivityController<PromotionDetailActivity> shown = Robolectric.buildActivity(PromotionDetailActivity.class, i).setup();
		PromotionDetailActivity detail = shown.get();
		waitUntil("the promotion", () -> text(root(detail), R.id.prom_detail_title).length() > 0);
		assertEquals("推荐有礼", text(root(detail), R.id.prom_detail_title));
		assertEquals("2015-06-15", text(root(detail), R.id.prom_detail_time));
		assertEquals("邀请好友注册并成功借款，双方各得100元。", text(root(detail), R.id.prom_detail_content));
		assertEquals(server.baseUrl() + "images/promotion2.png",
				((NetworkImageView) detail.findViewById(R.id.prom_detail_image)).getImageURL());
		shown.pause().stop().destroy();
		// Returning to the baseline thread count shows that destroying the detail ends the request
		// threads it started.
		waitUntil("the detail's request threads to end", () -> dispatchers() == threads);

		// offline at the start, the home and promotions tabs check the network until they are left
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// This activity starts with no active network, set just above.
		MainActivity offline = start(MainActivity.class);
		click(root(offline), R.id.main_menu_active);
		ListView offRows = ((PullToRefreshListView) offline.findViewById(R.id.prom_list_content)).getRefreshableView();
		// Even offline, the promotions list is expected to fill with its three rows.
		waitUntil("promotions", () -> offRows.getAdapter() != null && offRows.getAdapter().getCount() == 3);
		// Three seconds idle on the promotions tab and then on the home tab have no assertion, so
		// these steps pass as long as the periodic checks run without throwing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(root(offline), R.id.main_menu_home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void newsListOpensTheItemsPage() {
		NewsListActivity news = start(NewsListActivity.class);
		ListView rows = ((PullToRefreshListView) news.findViewById(R.id.listview)).getRefreshableView();
		waitUntil("news", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		assertTrue(screenText(rows).contains("手机客户端2.0上线"));
		// Position 2 opens news/2.html, the page URL handed to WebViewActivity.
		shadowOf(rows).performItemClick(2);
		Intent i = nextStarted(news);
		assertEquals(server.baseUrl() + "news/2.html", i.getStringExtra("url"));
		WebViewActivity web = start(WebViewActivity.class, i);
		// The web view's last loaded URL shows the activity loads the url extra it was given.
		assertEquals(server.baseUrl() + "news/2.html", shadowOf((WebView) web.findViewById(R.id.ui_web_view)).getLastLoadedUrl());
		assertTrue(screenText(root(web)).contains("动态详情"));
	}

	@Test
	public void aboutUsShowsTheCompanyText() {
		AboutUsActivity about = start(AboutUsActivity.class);
		String screen = screenText(root(about));
		assertTrue(screen.contains("关于我们"));
		assertTrue(screen.contains("信用贷款服务公司"));
	}

	@Test
	public void detailsWithoutAnIdSayWhyAndClose() {
		// Started without a product id, the product detail shows a toast and finishes at once.
		ProductActivity product = start(ProductActivity.class);
		assertEquals("没有产品id", toast());
		assertTrue(product.isFinishing());
		PromotionDetailActivity prom = start(PromotionDetailActivity.class);
		assertTrue(prom.isFinishing());
		// showedToast checks any toast shown so far, not only the latest, so the earlier product
		// toast does not hide this one.
		assertTrue(ShadowToast.showedToast("活动数据异常"));
	}

	private static long dispatchers() {
		// Counts NetworkDispatcher threads among all live threads in the JVM, not only those of
		// one activity.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	private MainActivity home() {
		MainActivity main = start(MainActivity.class);
		HorizontalListView strip = (HorizontalListView) main.findViewById(R.id.main_product_list);
		// Three strip items and a set banner adapter both come from server data; the tests that
		// call home() start only after both are in place.
		waitUntil("banners and products", () -> strip.getChildCount() == 3
				&& ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter() != null);
		return main;
	}

	/** Shows the banner at item and taps its image (the k-th banner shows images/banner(k+1).png). */
	private static Intent tapBanner(Activity main, ViewPager pager, int item) {
		// Switching without smooth scroll and then idling puts the page in place before its
		// children are searched.
		pager.setCurrentItem(item, false);
		idle();
		// For example item 7 gives 7 % 5 + 1 = 3, so images/banner3.png.
		String image = "images/banner" + (item % 5 + 1) + ".png";
		// The pager can hold several pages as children, so the banner is found by the end of its
		// image URL rather than by child index.
		for (int k = 0; k < pager.getChildCount(); k++) {
			if (((NetworkImageView) pager.getChildAt(k)).getImageURL().endsWith(image)) {
				tap(pager.getChildAt(k));
			}
		}
		return nextStarted(main);
	}
}
