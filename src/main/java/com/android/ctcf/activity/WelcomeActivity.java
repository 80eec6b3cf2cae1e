/*
 * Shows a three-page pager of welcome images with a row of indicator dots below it. Each image is
 * decoded into imgs, and the adapter's count comes from that list. findViews adds one dot per
 * image and enables the dot for curPage. On each page change the old dot is disabled and the new
 * one enabled.
 */
package com.android.ctcf.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.ctcf.R;
import com.android.ctcf.adapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity
{
	
	private ViewPager viewPager;
	/**
	 * Starts at 0, so the first dot is enabled when the dots are built and the first page change
	 * disables it.
	 */
	private int curPage;
	
	final List<Bitmap> imgs = new ArrayList<Bitmap>();
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.welcome );
		findViews();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	private void findViews()
	{
		viewPager = (ViewPager) findViewById( R.id.welcome_viewpager );
		final LinearLayout ll_container = (LinearLayout) findViewById( R.id.welcome_ll );
		Resources res = getResources();
		imgs.add( BitmapFactory.decodeResource( res, R.drawable.lunch_page_01 ) );
		imgs.add( BitmapFactory.decodeResource( res, R.drawable.lunch_page_02 ) );
		imgs.add( BitmapFactory.decodeResource( res, R.drawable.lunch_page_03 ) );
		// getCount is overridden to return the size of imgs, so there are as many pages as
		// bitmaps, which is also the number of dots.
		viewPager.setAdapter( new ImagePagerAdapter( this, imgs )
		{
			@Override
			public int getCount()
			{
				return imgs.size();
			}
		});
		viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageSelected( int position )
			{
				// Page positions and dot indices match one to one because both come from
				// imgs.size(). Swiping from page 0 to page 1 disables dot 0 and enables dot 1.
				ll_container.getChildAt( curPage ).setEnabled( false );
				curPage = position;
				ll_container.getChildAt( curPage ).setEnabled( true );
			}
			
			@Override
			public void onPageScrolled( int arg0, float arg1, int arg2 )
			{
				
			}
			
			@Override
			public void onPageScrollStateChanged( int arg0 )
			{
				
			}
		});
		for( int i = 0; i < imgs.size(); i++ )
		{
			ImageView point = new ImageView( this );
			point.setBackgroundResource( R.drawable.welcome_point_bg );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
					);
			params.rightMargin = 32;
			point.setLayoutParams( params );
			
			// curPage is still 0 at this point, so only the first dot starts enabled.
			if( i == curPage )
			{
				point.setEnabled( true );
			}
			else
			{
				point.setEnabled( false );
			}
			ll_container.addView( point );
		}
	}
	
}
