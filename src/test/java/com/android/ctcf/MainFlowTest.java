/*
 * Follows the start of the app: the welcome pager, which leads to MainActivity only from its last
 * page, and then MainActivity's bottom tabs and the fragment each puts in view. The loan tab,
 * tapped while logged out, starts LoginActivity and leaves the shown fragment unchanged.
 */
package com.android.ctcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.MainFragment;
import com.android.ctcf.activity.WelcomeActivity;
import com.android.ctcf.activity.login.LoginActivity;
import com.android.ctcf.activity.more.MoreFragment;
import com.android.ctcf.activity.promotion.PromotionListFragment;

import org.junit.Test;

public class MainFlowTest extends AppTest {

	@Test
	public void welcomePagesLeadToMainWhoseTabsShowTheirFragments() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_viewpager);
		LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.welcome_ll);
		assertEquals(3, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isEnabled());
		// The enabled dot follows the current page, so moving to page 1 disables dot 0.
		pager.setCurrentItem(1, false);
		idle();
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());
		// A tap on a page before the last starts nothing.
		tap(pager);
		assertEquals("only the last page leads on", null, nextStarted(welcome));
		pager.setCurrentItem(2, false);
		idle();
		assertTrue(dots.getChildAt(2).isEnabled());
		tap(pager);
		Intent next = nextStarted(welcome);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Main is started with the intent the welcome screen produced.
		MainActivity main = start(MainActivity.class, next);
		assertTrue(shown(main) instanceof MainFragment);
		click(root(main), R.id.main_menu_active);
		assertTrue(shown(main) instanceof PromotionListFragment);
		click(root(main), R.id.main_menu_loan);
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue("logged out, the tab stays", shown(main) instanceof PromotionListFragment);
		click(root(main), R.id.main_menu_more);
		assertTrue(shown(main) instanceof MoreFragment);
		click(root(main), R.id.main_menu_home);
		assertTrue(shown(main) instanceof MainFragment);
	}
}
