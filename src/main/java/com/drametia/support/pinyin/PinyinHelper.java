/*
 * strToAlpha upper-cases ASCII letters and digits, drops other ASCII, and maps every other
 * character through getInitial, e.g. "a1-b" gives "A1B". getInitial encodes one character in
 * GB2312 and finds which range of STARTS its two-byte code falls into.
 */
package com.drametia.support.pinyin;

import java.nio.charset.Charset;

/** Pinyin initials of Chinese text (the common characters of GB2312, which are ordered by pinyin). */
public class PinyinHelper {

	private static final Charset GB2312 = Charset.forName("GB2312");

	/**
	 * STARTS[i] is the first code for LETTERS[i]; the extra last entry only closes the final
	 * range.
	 */
	private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
			0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
			0xD4D1, 0xD7FA };

	private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
			'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	public static String strToAlpha(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x80) {
				if (Character.isLetterOrDigit(c)) {
					sb.append(Character.toUpperCase(c));
				}
				continue;
			}
			char initial = getInitial(c);
			if (initial != 0) {
				sb.append(initial);
			}
		}
		return sb.toString();
	}

	public static char getInitial(char c) {
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		// Unmappable characters encode to a one-byte replacement, so they return 0.
		if (bytes.length != 2) {
			return 0;
		}
		int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		if (code < STARTS[0] || code >= STARTS[STARTS.length - 1]) {
			return 0;
		}
		// Searching from the top, the first start not above the code picks the letter: codes from
		// STARTS[2] to just below STARTS[3] give 'C'.
		for (int i = LETTERS.length - 1; i >= 0; i--) {
			if (code >= STARTS[i]) {
				return LETTERS[i];
			}
		}
		return 0;
	}
}
