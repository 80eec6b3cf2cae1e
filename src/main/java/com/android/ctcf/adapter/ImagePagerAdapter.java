package com.android.ctcf.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.ctcf.activity.MainActivity;

import java.util.List;

/**
 * Welcome pages, one image each; a tap on the last page opens MainActivity and closes the welcome
 * screen.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private Activity activity;
	private List<Bitmap> images;

	public ImagePagerAdapter(Activity activity, List<Bitmap> images) {
		this.activity = activity;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView img = new ImageView(activity);
		img.setImageBitmap(images.get(position));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position == getCount() - 1) {
					activity.startActivity(new Intent(activity, MainActivity.class));
					activity.finish();
				}
			}
		});
		container.addView(img);
		return img;
	}
}
