/*
 * Feeds a ViewPager with banner images that repeat without end, and opens a screen chosen by each
 * banner's key type when a banner is tapped. getCount reports Integer.MAX_VALUE, and
 * instantiateItem maps each page position back onto the banner list by remainder, so every page
 * reads from the same list. Each page is one NetworkImageView, loaded through the single Volley
 * ImageLoader that the constructor builds with a BitmapCache.
 */
package com.android.ctcf.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.ctcf.activity.more.AboutUsActivity;
import com.android.ctcf.activity.product.ProductActivity;
import com.android.ctcf.activity.promotion.PromotionDetailActivity;
import com.android.ctcf.activity.web.WebViewActivity;
import com.android.ctcf.entity.Banner;
import com.android.ctcf.util.BitmapCache;
import com.android.ctcf.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

	Context context;
	List<Banner> images;

	public BannerPagerAdapter(Context context, List<Banner> imgs) {
		this.images = imgs;
		this.context = context;
		if (context != null) {
			imageLoader = new ImageLoader(Volley.newRequestQueue(context), new BitmapCache());
		}
	}

	@Override
	public int getCount() {
		// Lets paging run on in both directions. The list must hold at least one banner, since
		// instantiateItem takes the remainder by its size.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The object that instantiateItem returns is the page view itself, so identity comparison
		// is enough.
		return view == obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NetworkImageView img = new NetworkImageView(context);
		// Wraps the position onto the list: with three banners, position 7 gives 7 % 3 = 1, the
		// second banner.
		final Banner banner = images.get(position % images.size());
		img.setImageUrl(banner.image, imageLoader);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Types "1", "2" and "5" need a non-empty key. Type "3" ignores the key, and type
				// "4" hands it to Util.call unchecked. Any other type does nothing on tap.
				if ("1".equals(banner.key_type)) {
					if (banner.key != null && !banner.key.equals("")) {
						Intent intent = new Intent(context,PromotionDetailActivity.class);
						intent.putExtra("promID", banner.key);
						context.startActivity(intent);
					}
				} else if ("2".equals(banner.key_type)) {
					if (!TextUtils.isEmpty(banner.key)) {
						Intent intent = new Intent(context,ProductActivity.class);
						intent.putExtra("prodId", banner.key);
						context.startActivity(intent);
					}
				} else if ("3".equals(banner.key_type)) {
					context.startActivity(new Intent(context,AboutUsActivity.class));
				} else if ("4".equals(banner.key_type)) {
					Util.call(context, banner.key);
				} else if ("5".equals(banner.key_type)) {
					if (!TextUtils.isEmpty(banner.key)) {
						Intent intent = new Intent(context,WebViewActivity.class);
						intent.putExtra("url", banner.key);
						intent.putExtra("title", "");
						context.startActivity(intent);
					}
				}
			}
		});
		container.addView(img);
		return img;
	}

	/**
	 * 图片缓存
	 */
	private ImageLoader imageLoader;

}
