package com.android.ctcf.activity.more.credit.base64;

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
			return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new CEFormatException(e.getMessage());
		}
	}
}
