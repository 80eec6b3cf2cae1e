package com.android.ctcf.entity;

/** The latest app version the server offers. */
public class Version {
	public String project_version;
	public String descrip;
	public String url;
}
