/*
 * Declares an empty class with no fields or methods.
 */
package com.android.ctcf.activity.more.credit.base;

public class Constant {
}
