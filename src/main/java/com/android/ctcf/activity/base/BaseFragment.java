/*
 * Base fragment that forwards requests, action bar changes, image loading and error handling to
 * its host BaseActivity. The host is stored in onAttach, and every delegating method uses it, so
 * they work only while the fragment is attached. Because the requests go through the host, they
 * share its queues, headers, token and loading dialog.
 */
package com.android.ctcf.activity.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.ctcf.http.LoanNewRequest;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;

public class BaseFragment extends Fragment
{
	
	/**
	 * Set in onAttach and null before then; every delegate below depends on it.
	 */
	protected BaseActivity activity;
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// The cast requires the host to be a BaseActivity; any other host throws
		// ClassCastException when the fragment attaches.
		this.activity = (BaseActivity) activity;
	}
	
	protected < T > void sendRequest( LoanRequest< T > request, boolean showDialog, String dioalogMsg )
	{
		activity.sendRequest( request, showDialog, dioalogMsg );
	}
	
	protected < T > void sendRequest( LoanRequest< T > request, boolean showDialog )
	{
		activity.sendRequest( request, showDialog, null );
	}
	
	protected < T > void sendRequest( LoanRequest< T > request )
	{
		// Shorthand that sends the request without a loading dialog and with the default message.
		activity.sendRequest( request, false, null );
	}
	
	protected void showToast( String msg )
	{
		Toast.makeText( getActivity(), msg, Toast.LENGTH_SHORT ).show();
	}
	
	protected void setActionBarMenu( String menu, MyActionBar.OnActionBarMenuClickListener listener )
	{
		activity.setActionBarMenu( menu, listener );
	}
	
	protected void setActionBarTitle( String title )
	{
		activity.setActionBarTitle( title );
	}
	
	protected void setActionBarMenuImage( int resId, MyActionBar.OnActionBarMenuClickListener listener )
	{
		activity.setActionBarMenuImage( resId, listener );
	}
	
	protected ImageLoader getImageLoader()
	{
		return activity.getImageLoader();
	}
	
	protected HttpStack getHttpStack()
	{
		return activity.getHttpStack();
	}
	
	public < T > void sendNewVolleyRequest( LoanNewRequest< T > request, boolean showDialog )
	{
		activity.sendNewVolleyRequest( request, showDialog );
	}
	
	protected void handleResponseErr( VolleyError error, String toastMsg )
	{
		activity.handleResponseErr( error, toastMsg );
	}
}
