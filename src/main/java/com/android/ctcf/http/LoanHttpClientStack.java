package com.android.ctcf.http;

import android.content.Context;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Volley's HttpClientStack on an Apache HttpClient 4.5 client (GET, POST, PUT, PATCH, DELETE).
 * Plain http only: the platform's own org.apache.http.conn.ssl classes hide HttpClient's TLS
 * socket factory.
 */
public class LoanHttpClientStack extends HttpClientStack {

	private LoanHttpClientStack() {
		super(HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build());
	}

	public static LoanHttpClientStack newInstance(Context context) {
		return new LoanHttpClientStack();
	}
}
