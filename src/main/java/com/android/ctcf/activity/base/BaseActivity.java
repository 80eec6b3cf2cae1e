/*
 * Base activity that every screen can extend for a shared action bar, toasts, HTTP requests, a
 * loading dialog and image loading. Requests are sent through queues that are created on first
 * use. Requests from sendRequest and sendVolleyRequest share mQueue, and LoanNewRequest requests
 * use newQueue. Requests of both kinds get the SSO token and media-type headers before they are
 * queued. A finish listener on each queue closes the shared loading dialog. onDestroy stops every
 * queue and closes the dialog. The SSO token is static, so all activities share it, and it is
 * saved in shared preferences.
 */
package com.android.ctcf.activity.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.ctcf.dialog.LoadingDialog;
import com.android.ctcf.http.LoanHttpClientStack;
import com.android.ctcf.http.LoanNewRequest;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.BitmapCache;
import com.android.ctcf.util.SharePreferenceHelper;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends ActionBarActivity
{
	
	protected MyActionBar mActionBar;
	protected RequestQueue mQueue;
	private LoadingDialog dialog;
	/**
	 * Static cache of the SSO token, shared by every activity; null until setToken or getSsoToken
	 * fills it.
	 */
	private static String token;
	private ImageLoader imageLoader;
	private RequestQueue imageQueue;
	
	/**
	 * Queue built on LoanHttpClientStack, kept apart from mQueue, which uses getHttpStack().
	 */
	protected RequestQueue newQueue;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		initActionBar();
		// The screen is locked to portrait for every subclass.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}
	
	protected void onResume()
	{
		super.onResume();
		// Each resume and pause is reported to MobclickAgent for analytics.
		MobclickAgent.onResume( this );
	}
	
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause( this );
	}
	
	protected void initActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			// Paints the bar white and fills it with a MyActionBar. If the activity has no support
			// action bar, mActionBar stays null, which is why the setters below check for null.
			actionBar.setBackgroundDrawable( new ColorDrawable( 0xffffffff ) );
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT );
			mActionBar = new MyActionBar( this );
			actionBar.setCustomView( mActionBar, layout );
			actionBar.setDisplayShowCustomEnabled( true );
		}
	}
	
	public void setActionBarMenu( String menu, MyActionBar.OnActionBarMenuClickListener listener )
	{
		if( mActionBar != null )
		{
			mActionBar.setMenu( menu, listener );
		}
	}
	
	public void removeActionBarMenu()
	{
		if( mActionBar != null )
		{
			mActionBar.removeMenu();
		}
	}
	
	public void setActionBarTitle( String title )
	{
		if( mActionBar != null )
		{
			mActionBar.setTitle( title );
		}
	}
	
	public void setActionBarMenuImage( int resId, MyActionBar.OnActionBarMenuClickListener listener )
	{
		if( mActionBar != null )
		{
			mActionBar.setMenuImage( resId, listener );
		}
	}
	
	public void hideActionBarMenuImage()
	{
		if( mActionBar != null )
		{
			mActionBar.hideMenuImage();
		}
	}
	
	public void showToast( CharSequence text )
	{
		Toast.makeText( this, text, Toast.LENGTH_SHORT ).show();
	}
	
	protected void showLongToast( CharSequence text )
	{
		Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
	}
	
	/**
	 * 可在此设置http head
	 * 
	 * @param request
	 */
	public < T > void sendRequest( final LoanRequest< T > request, boolean showDialog )
	{
		sendRequest( request, showDialog, null );
	}
	
	/**
	 * 可在此设置http head
	 * 
	 * @param request
	 */
	public < T > void sendRequest( final LoanRequest< T > request, boolean showDialog, String dioalogMsg )
	{
		// The headers are put on the request before it is queued, so each LoanRequest carries the
		// current token and the "v1.0" media type.
		request.header.put( "X-Sso-Token", getSsoToken( this ) );
		request.header.put( "X-Loan-Media-Type", "v1.0" );
		sendVolleyRequest( request, showDialog, dioalogMsg );
	}
	
	public < T > void sendVolleyRequest( Request< T > request, boolean showDialog )
	{
		sendVolleyRequest( request, showDialog, null );
	}
	
	public < T > void sendVolleyRequest( Request< T > request, boolean showDialog, String dioalogMsg )
	{
		if( mQueue == null )
		{
			// getHttpStack() returns null here, so Volley picks its default stack unless a
			// subclass overrides it.
			mQueue = Volley.newRequestQueue( getApplicationContext(), getHttpStack() );
			// One dialog serves every request, so it closes when any queued request finishes, even
			// if others are still running.
			mQueue.addRequestFinishedListener( new RequestQueue.RequestFinishedListener< JSONObject >()
			{
				@Override
				public void onRequestFinished( Request< JSONObject > request )
				{
					if( dialog != null )
					{
						dialog.dismiss();
					}
				}
			});
		}
		// Volley.newRequestQueue starts the queue; it is stopped in onDestroy.
		mQueue.add( request );
		if( showDialog )
		{
			if( !getDialog().isShowing() )
			{
				dialog.show();
			}
			// The message is set even when the dialog is already showing. A null dialogMsg falls
			// back to the default loading text.
			dialog.setLoadingMessage( dioalogMsg == null ? "正在加载..." : dioalogMsg );
		}
	}
	
	public < T > void sendNewVolleyRequest( LoanNewRequest< T > request, boolean showDialog, String dioalogMsg )
	{
		request.header.put( "X-Sso-Token", getSsoToken( this ) );
		request.header.put( "X-Loan-Media-Type", "v1.0" );
		
		// 使用LoanHttpClientStack作为请求连接类
		if( newQueue == null )
		{
			// Same queue and dialog handling as sendVolleyRequest, but with LoanHttpClientStack as
			// the connection stack.
			newQueue = Volley.newRequestQueue( getApplicationContext(), LoanHttpClientStack.newInstance( getApplicationContext() ) );
			newQueue.addRequestFinishedListener( new RequestQueue.RequestFinishedListener< JSONObject >()
			{
				@Override
				public void onRequestFinished( Request< JSONObject > request )
				{
					if( dialog != null )
					{
						dialog.dismiss();
					}
				}
			});
		}
		newQueue.add( request );
		if( showDialog )
		{
			if( !getDialog().isShowing() )
			{
				dialog.show();
			}
			dialog.setLoadingMessage( dioalogMsg == null ? "正在加载..." : dioalogMsg );
		}
	}
	
	public < T > void sendNewVolleyRequest( LoanNewRequest< T > request, boolean showDialog )
	{
		sendNewVolleyRequest( request, showDialog, null );
	}
	
	/**
	 * Creates the dialog on first use. The send methods call this before using the dialog field
	 * directly.
	 */
	protected LoadingDialog getDialog()
	{
		if( dialog == null )
		{
			dialog = new LoadingDialog( this );
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( mQueue != null )
		{
			mQueue.stop();
		}
		if( newQueue != null )
		{
			newQueue.stop();
		}
		if( imageQueue != null )
		{
			imageQueue.stop();
		}
		// The stopped queues no longer report finished requests, so the loading dialog is closed
		// here.
		if( dialog != null )
		{
			dialog.dismiss();
		}
	}
	
	protected static final void setToken( Context context, String token )
	{
		// Updates the in-memory cache and the stored copy, so later getSsoToken calls and later
		// launches see the same token.
		BaseActivity.token = token;
		SharePreferenceHelper.getInstance( context ).put( "sso_token", token );
	}
	
	public static final String getSsoToken( Context context )
	{
		// Shared preferences are read only while the static cache is null; after that the cached
		// value is returned.
		if( token == null )
		{
			token = SharePreferenceHelper.getInstance( context ).getString( "sso_token", "" );
		}
		return token;
	}
	
	/**
	 * 
	 * @param error 服务器返回的错误
	 * @param toastMsg 没有服务器返回的错误信息时，请求发生异常，提示的信息
	 */
	protected void handleResponseErr( VolleyError error, String toastMsg )
	{
		// An error body is expected as JSON holding errors.title. If parsing fails toastMsg is
		// shown instead, when given.
		if( error.networkResponse != null && error.networkResponse.data != null )
		{
			try
			{
				JSONObject obj = new JSONObject( new String( error.networkResponse.data ) );
				// If the body is valid JSON but has no "errors" object or "title" string,
				// getJSONObject or getString throws JSONException, and toastMsg is shown instead.
				JSONObject errObj = obj.getJSONObject( "errors" );
				String msg = errObj.getString( "title" );
				showToast( msg );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				if( toastMsg != null )
				{
					showToast( toastMsg );
				}
			}
			return;
		}
		else if( toastMsg != null )
		{
			showToast( toastMsg );
		}
	}
	
	protected HttpStack getHttpStack()
	{
		// Returns null, which makes mQueue use Volley's default stack; subclasses can override it.
		return null;
	}
	
	protected ImageLoader getImageLoader()
	{
		if( imageLoader == null )
		{
			// Images load through their own Volley queue, separate from mQueue and newQueue; all
			// three are stopped in onDestroy.
			imageLoader = new ImageLoader( imageQueue = Volley.newRequestQueue( this ), new BitmapCache() );
		}
		return imageLoader;
	}
}
