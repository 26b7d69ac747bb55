// Stands in for com.strongsoft.encrypt.EncryptTools, a signing library no registry serves; uses the JDK's HMAC.
package com.strongsoft.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs texts with a key (HMAC-SHA256 of the UTF-8 text, as upper-case hex). */
public class EncryptTools {

	private static final EncryptTools INSTANCE = new EncryptTools();

	public static EncryptTools getInstance() {
		return INSTANCE;
	}

	/** The signature of the text under the key. */
	public String LogToSign(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] keyBytes = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
			// HMAC pads a short key with zero bytes, so an empty key signs as one zero byte
			mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacSHA256"));
			byte[] sign = mac.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(sign.length * 2);
			for (byte b : sign) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("签名失败", e);
		}
	}
}
