/*
 * Both getMD5 methods feed their input to a new MessageDigest on each call and format the 16-byte
 * result through toHex. A null text hashes the same as an empty one, and a file read error is
 * rethrown as UncheckedIOException.
 */
package com.drametia.support.encrypt;

import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests of texts (UTF-8) and files, as 32 lower-case hex digits. */
public class MD5Util {

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking each nibble keeps negative bytes right and keeps leading zeros: byte -1
			// gives "ff", 0x05 gives "05".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static String getMD5(String text) {
		return toHex(newDigest().digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
	}

	public static String getMD5(File file) {
		MessageDigest digest = newDigest();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			IOUtil.close(in);
		}
		return toHex(digest.digest());
	}
}
