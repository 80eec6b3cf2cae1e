package com.android.ctcf.activity.more.credit.base64;

import android.util.Base64;

import java.io.IOException;

/**
 * Decodes Base64 text (line breaks allowed) to bytes.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String text) throws IOException {
		if (text == null) {
			throw new CEStreamExhausted();
		}
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new CEFormatException(e.getMessage());
		}
	}
}
