/*
 * Builds a fresh Cipher on every call from the MD5 digest of the key text. encrypt and decrypt
 * convert a whole text with one doFinal, to Base64 and back; decryptFile streams a file through
 * the cipher into a stream supplied by the caller.
 */
package com.drametia.sec.aes.cipher;

import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES (128 bit, ECB, PKCS5 padding) of texts and files; the key is the MD5 digest of the key text, and encrypted texts are Base64. */
public class AESUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private static Cipher getCipher(int mode, String key) throws GeneralSecurityException {
		// MD5 always yields 16 bytes, so any key text, short or long, gives an AES-128 key.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}

	public static String encrypt(String content, String key) throws GeneralSecurityException {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8));
		return Base64Utils.encode(encrypted);
	}

	public static String decrypt(String content, String key) throws GeneralSecurityException {
		byte[] encrypted;
		try {
			encrypted = Base64Utils.decode(content);
		} catch (IllegalArgumentException e) {
			// Bad Base64 is reported as GeneralSecurityException, so callers handle one exception
			// type for every decrypt failure.
			throw new GeneralSecurityException("not an encrypted text", e);
		}
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(encrypted), StandardCharsets.UTF_8);
	}

	public static void decryptFile(String key, String path, OutputStream out) throws IOException, GeneralSecurityException {
		transform(getCipher(Cipher.DECRYPT_MODE, key), path, out);
	}

	/**
	 * Feeds the file in 8 KB chunks and writes whatever update returns; doFinal then checks and
	 * removes the padding. out is left open for the caller.
	 */
	private static void transform(Cipher cipher, String path, OutputStream out) throws IOException, GeneralSecurityException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				byte[] part = cipher.update(buffer, 0, read);
				if (part != null) {
					out.write(part);
				}
			}
			out.write(cipher.doFinal());
		} finally {
			IOUtil.close(in);
		}
	}
}
