/*
 * Decodes with the MIME decoder, which skips line breaks and other non-alphabet characters, and
 * encodes with the basic encoder onto one line.
 */
package com.drametia.sec.aes.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 of bytes and of UTF-8 text. */
public class Base64Utils {

	public static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64);
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String encodeStr(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}
}
