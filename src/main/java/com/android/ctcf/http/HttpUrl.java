package com.android.ctcf.http;

import com.android.volley.Request.Method;

/**
 * Every server call: method and address. The base address comes from the system property
 * "ctcf.server" (default http://localhost:8080/); entries ending in '/' get an id appended.
 */
public enum HttpUrl {
	BANNERS(Method.GET, "banners"),
	PRODUCT_LIST(Method.GET, "products"),
	PRODUCT_DETAIL(Method.GET, "products/"),
	PROM_LIST(Method.GET, "promotions"),
	PROM_DETAIL(Method.GET, "promotions/"),
	NEWS(Method.GET, "news"),
	STORE_LIST(Method.GET, "stores/"),
	LOGIN(Method.GET, "accounts/login"),
	QUERY_ACCOUNT(Method.GET, "accounts"),
	REGISTER(Method.POST, "accounts"),
	THIRD_ACCOUNT_LOGIN(Method.POST, "third-accounts"),
	LOGIN_OUT(Method.DELETE, "accounts/login"),
	REST_PASSWORD(Method.POST, "accounts/password"),
	UPDATE_PASSWORD(Method.PATCH, "accounts/"),
	GESTURE_PWD(Method.PATCH, "accounts/"),
	GET_USER_INFO(Method.GET, "users/"),
	UPDATE_USER_INFO(Method.PATCH, "users/"),
	BIND_USER_INFO_TELEPHONE(Method.PATCH, "users/"),
	USER_BIND(Method.POST, "users-contract-binding"),
	THIRD_AUTH(Method.POST, "users-credit-evaluation"),
	SUBMIT_APPLICATIONS(Method.POST, "applications"),
	MY_LOAN(Method.POST, "myloan"),
	UPDATE(Method.GET, "version"),
	MESSAGE(Method.GET, "messages"),
	MESSAGE_COUNT(Method.GET, "messages/count"),
	READ_MESSAGE(Method.PATCH, "messages/"),
	DELETE_MESSAGE(Method.DELETE, "messages/"),
	DELETE_ALL_MESSAGE(Method.DELETE, "messages"),
	MANAGER_PHONE(Method.GET, "users/manager"),
	ISSUE(Method.POST, "feedback"),
	SEND_SMS(Method.POST, "sms"),
	CREDIT_VERIFICATION_CODE(Method.POST, "credit/verification-code"),
	CREDIT_LOGIN(Method.POST, "credit/login"),
	CREDIT_REGISTER(Method.POST, "credit/register"),
	CREDIT_DYNAMIC_CODE(Method.POST, "credit/dynamic-code"),
	CREDIT_QUESTION(Method.POST, "credit/questions"),
	CREDIT_ANSWER(Method.POST, "credit/answers"),
	CREDIT_QUERY_STATUS_OF_REPORT(Method.POST, "credit/report-status"),
	CREDIT_COMMIT_IDENTITY_CODE(Method.POST, "credit/identity-code"),
	CREDIT_QUERY_REPORT(Method.POST, "credit/report");

	public final String url;
	public final int method;

	HttpUrl(int method, String path) {
		String base = System.getProperty("ctcf.server", "http://localhost:8080/");
		this.url = (base.endsWith("/") ? base : base + "/") + path;
		this.method = method;
	}
}
