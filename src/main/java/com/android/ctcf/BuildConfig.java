package com.android.ctcf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
