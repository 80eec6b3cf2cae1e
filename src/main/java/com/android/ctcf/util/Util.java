package com.android.ctcf.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	/** First two digits of a mainland, Hong Kong, Macao or Taiwan ID number. */
	private static final String PROVINCES = "11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91";
	/**
	 * Weights for the first 17 characters of an 18-character number.
	 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**
	 * Indexed by the weighted sum mod 11. Remainder 0 gives '1', and remainder 2 gives 'X'.
	 */
	private static final String CHECK_CODES = "10X98765432";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A mainland mobile number: 11 digits starting 13..19. */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	public static boolean isNumber(String text) {
		// Optional minus, digits and an optional fraction. "1." and ".5" are refused.
		return text != null && text.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * A resident ID card number: 18 characters (region, birth date yyyyMMdd, sequence, check
	 * character by ISO 7064 MOD 11-2) or the old 15 digits (birth date yyMMdd in the 1900s).
	 */
	public static boolean isIdentityCardValid(String id) {
		// The list holds two-digit entries between commas, so a two-digit string can only match a
		// whole entry.
		if (id == null || !(id.matches("\\d{17}[\\dXx]") || id.matches("\\d{15}"))
				|| !PROVINCES.contains(id.substring(0, 2))) {
			return false;
		}
		// The old 15-digit form carries yyMMdd and is read as 19yy.
		String birth = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing refuses dates such as 19990230 instead of rolling them into March.
		format.setLenient(false);
		try {
			Date date = format.parse(birth);
			// Both strings are eight digits, so comparing them as text orders them as dates.
			if (date.after(new Date()) || birth.compareTo("18000101") < 0) {
				return false;
			}
		} catch (ParseException e) {
			return false;
		}
		if (id.length() == 15) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Only index 17 may be X, so characters 0..16 are always digits here.
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		return Character.toUpperCase(id.charAt(17)) == CHECK_CODES.charAt(sum % 11);
	}

	/** Dials the number at once (needs CALL_PHONE). */
	public static void call(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
