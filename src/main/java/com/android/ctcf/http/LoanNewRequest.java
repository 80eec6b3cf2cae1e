package com.android.ctcf.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * A call whose body is form-encoded (application/x-www-form-urlencoded) from the given pairs;
 * BaseActivity sends it through LoanHttpClientStack.
 */
public class LoanNewRequest<T> extends LoanRequest<T> {

	private final List<NameValuePair> mParams;

	public LoanNewRequest(Context context, HttpUrl url, List<NameValuePair> params, LoanListener<T> listener, Class<T> cla) {
		super(context, url, listener, cla);
		mParams = params;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (NameValuePair p : mParams) {
			map.put(p.getName(), p.getValue());
		}
		return map;
	}

	@Override
	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	}
}
