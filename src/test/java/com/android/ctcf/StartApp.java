package com.android.ctcf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.WelcomeActivity;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): the launcher, its last welcome page tapped, the home screen's texts and a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone's screen: on Robolectric's default 320x470 the tabs hide the home screen's product strip
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_viewpager);
		// Jumps to the last page without animation, since only that page's tap leads on.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle();
		tap(pager);
		Intent main = nextStarted(welcome);
		assertNotNull("the last welcome page leads on", main);
		MainActivity home = start(MainActivity.class, main);
		waitUntil("the home screen's banners and products", () -> screenText(root(home)).length() > 0
				&& ((ViewPager) home.findViewById(R.id.main_viewpager)).getAdapter() != null);
		// the host's clock stands still: run the short timers a phone's clock would (Volley's ImageLoader
		// hands images over 100 ms late) until all images are shown, then let the banner pager's scroll
		// to its start page (at most 600 ms) end, before its first turn (2 s after the start)
		waitUntil("the banner and product images", () -> {
			long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			// Only timers due within 100 ms are run here. Longer ones, such as the banner's turn,
			// are left, so the banner does not turn before the shot.
			if (due > 0 && due <= 100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due));
				return false;
			}
			return imagesShown(root(home));
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		System.out.println("== screen texts ==\n" + screenText(root(home)));
		View decor = root(home);
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	private static boolean imagesShown(View view) {
		if (view instanceof NetworkImageView) {
			return ((NetworkImageView) view).getDrawable() != null;
		}
		// A view that is not a group and not an image counts as shown.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (!imagesShown(((ViewGroup) view).getChildAt(i))) {
				return false;
			}
		}
		return true;
	}
}
