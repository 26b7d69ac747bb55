/*
 * byteToInt reads the first four bytes big-endian, e.g. {0, 0, 1, 2} gives 258; hexStringToBytes
 * reads two hex digits per byte.
 */
package com.drametia.sec.sm.cipher;

import java.nio.charset.StandardCharsets;

/** Byte conversions of the SM4 file formats. */
public class Util {

	public static int byteToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	public static String byteToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] hexStringToBytes(String hex) {
		String text = hex.trim();
		// The halving drops an odd trailing digit, e.g. "0A1" gives the single byte 0x0A; non-hex
		// digits throw NumberFormatException.
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
