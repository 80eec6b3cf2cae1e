package com.android.ctcf.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A call to the loan server. The JSON body, if any, is sent as is; the answer {"data": ...} is
 * parsed into mClass: the "data" value, or for RESPONSE_TYPE_JSON_ARRAY the whole body (a class
 * whose data field is the list). No body, no data or "data": null gives null to onResponse.
 */
public class LoanRequest<T> extends Request<T> {

	public static final int RESPONSE_TYPE_JSON_OBJECT = 0;
	public static final int RESPONSE_TYPE_JSON_ARRAY = 1;

	/** Sent as the request's headers. */
	public Map<String, String> header = new HashMap<String, String>();
	protected Class<T> mClass;
	private final LoanListener<T> mListener;
	private final JSONObject mJson;
	private int responseType = RESPONSE_TYPE_JSON_OBJECT;

	public interface LoanListener<T> {
		void onResponse(T response);

		void onErrorResponse(VolleyError error);
	}

	public LoanRequest(Context context, HttpUrl url, LoanListener<T> listener, Class<T> cla) {
		this(context, url.url, url.method, null, listener, cla);
	}

	public LoanRequest(Context context, HttpUrl url, JSONObject jsonRequest, LoanListener<T> listener, Class<T> cla) {
		this(context, url.url, url.method, jsonRequest, listener, cla);
	}

	public LoanRequest(Context context, String url, int method, LoanListener<T> listener, Class<T> cla) {
		this(context, url, method, null, listener, cla);
	}

	public LoanRequest(Context context, String url, int method, LoanListener<T> listener, Class<T> cla, int responseType) {
		this(context, url, method, null, listener, cla);
		this.responseType = responseType;
	}

	/** A GET with the map's entries appended as URL-encoded query parameters. */
	public LoanRequest(Context context, String url, Map<String, String> query, LoanListener<T> listener, Class<T> cla) {
		this(context, url + toQuery(url, query), Method.GET, null, listener, cla);
	}

	public LoanRequest(Context context, String url, int method, JSONObject jsonRequest, final LoanListener<T> listener, Class<T> cla) {
		super(method, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onErrorResponse(error);
				}
			}
		});
		mListener = listener;
		mJson = jsonRequest;
		mClass = cla;
		// Each request is tried once only, because a repeated POST would be applied twice.
		setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
	}

	private static String toQuery(String url, Map<String, String> query) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : query.entrySet()) {
				sb.append(sb.length() == 0 && url.indexOf('?') < 0 ? '?' : '&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public LoanRequest<T> setResponseType(int responseType) {
		this.responseType = responseType;
		return this;
	}

	@Override
	public Map<String, String> getHeaders() {
		return header;
	}

	@Override
	public String getBodyContentType() {
		return mJson != null ? "application/json; charset=utf-8" : super.getBodyContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			return mJson != null ? mJson.toString().getBytes("utf-8") : super.getBody();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String body = response.data == null ? "" : new String(response.data, "utf-8").trim();
			T result = null;
			if (body.length() > 0) {
				JsonElement root = JsonParser.parseString(body);
				if (root.isJsonObject() && root.getAsJsonObject().has("data") && !root.getAsJsonObject().get("data").isJsonNull()) {
					result = new GsonBuilder().create().fromJson(
							responseType == RESPONSE_TYPE_JSON_ARRAY ? root : root.getAsJsonObject().get("data"), mClass);
				}
			}
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
