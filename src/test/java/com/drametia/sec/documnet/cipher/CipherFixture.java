/*
 * Builds encrypted test input in the form Cipher reads. document returns Cipher.HEADER, then a
 * fresh 16-byte IV, then the AES/CBC ciphertext of the UTF-8 text under Cipher.getKey(key). text
 * returns the Base64 of the AES/ECB ciphertext under the key that Cipher.getKey derives from a
 * fixed string.
 */
package com.drametia.sec.documnet.cipher;

import com.drametia.sec.aes.cipher.Base64Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

/** Encrypts test documents and texts the way the program's Cipher decrypts them, under the Cipher's own keys. */
public class CipherFixture {

	/** A DMCF document: header, IV and the text in AES/CBC under the key. */
	public static byte[] document(String key, String text) throws GeneralSecurityException {
		// 16 bytes is the AES block size, which CBC needs for its IV; the IV is stored in the
		// clear after the header so the reader can decrypt.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, Cipher.getKey(key), new IvParameterSpec(iv));
		byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] result = new byte[Cipher.HEADER.length + iv.length + body.length];
		System.arraycopy(Cipher.HEADER, 0, result, 0, Cipher.HEADER.length);
		System.arraycopy(iv, 0, result, Cipher.HEADER.length, iv.length);
		System.arraycopy(body, 0, result, Cipher.HEADER.length + iv.length, body.length);
		return result;
	}

	/** A text as desCryptStr reads it. */
	public static String text(String text) throws GeneralSecurityException {
		// ECB takes no IV, so the same text always gives the same output.
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, Cipher.getKey("TEst08CipherHandler"));
		return Base64Utils.encode(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
