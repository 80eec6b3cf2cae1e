/*
 * Parses credit responses for LoanRequest calls: the body is decoded as UTF-8, logged, parsed as a
 * JSON object and mapped by Gson onto mClass. A missing body, an empty string or an empty object
 * all succeed with a null result, while text that is not a JSON object becomes a ParseError.
 */
package com.android.ctcf.activity.more.credit.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditRequest<T> extends LoanRequest<T> {


	public CreditRequest(Context context, String url, int method,
			JSONObject jsonRequest, final LoanRequest.LoanListener<T> listener,
			Class<T> cla) {
		super(context, url, method, jsonRequest, listener, cla);
	}

	public CreditRequest(Context context, HttpUrl url, JSONObject jsonRequest,
			final LoanRequest.LoanListener<T> listener, Class<T> cla) {
		super(context, url, jsonRequest, listener, cla);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;
		try {
			if (response.data != null) {
				String jsonString = new String(response.data, "utf-8");
				if (!TextUtils.isEmpty(jsonString)) {
					Log.e("服务器返回内容", jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					// For example a body of {} has length 0 and yields success(null), while []
					// makes the JSONObject constructor throw and ends as a ParseError.
					if (jsonObject.length() != 0) {
						// Gson reads the re-serialized object text; cache headers come from the
						// response in every success branch.
						result = Response.success(new GsonBuilder().create()
								.fromJson(jsonObject.toString(), mClass),
								HttpHeaderParser.parseCacheHeaders(response));
					} else {
						result = Response.success((T) null,
								HttpHeaderParser.parseCacheHeaders(response));
					}
				} else {
					Log.d("服务器返回内容", "空");
					result = Response.success((T) null,
							HttpHeaderParser.parseCacheHeaders(response));
				}
			} else {
				Log.d("服务器返回内容", "空");
				result = Response.success((T) null,
						HttpHeaderParser.parseCacheHeaders(response));
			}
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

}
