package com.android.ctcf.widget;

/**
 * An entry of the contact-style list: the text shown and the string its index letter comes from.
 */
public interface ContactItemInterface {
	/**
	 * The index letter comes from this string, not from the displayed text.
	 */
	String getItemForIndex();

	String getDisplayInfo();
}
