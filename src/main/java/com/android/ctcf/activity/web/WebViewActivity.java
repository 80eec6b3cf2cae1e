package com.android.ctcf.activity.web;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;

/**
 * Shows the page of the "url" extra, with the "title" extra in the action bar.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_web_view);
		setActionBarTitle(getIntent().getStringExtra("title"));
		WebView web = (WebView) findViewById(R.id.ui_web_view);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
