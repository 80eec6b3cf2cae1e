/*
 * Exposes the JPUSH_MESSAGE permission name as a string constant for code.
 */
package com.android.ctcf;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.android.ctcf.permission.JPUSH_MESSAGE";
    }
}
