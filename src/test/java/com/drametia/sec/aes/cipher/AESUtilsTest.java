/*
 * Encrypting with a key and decrypting with the same key returns the text. A key differing in one
 * character, or input that is not this cipher's output, makes decrypt throw
 * GeneralSecurityException.
 */
package com.drametia.sec.aes.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AESUtilsTest {

	@Test
	void whatIsEncryptedWithAKeyDecryptsOnlyWithThatKey() throws Exception {
		final String encrypted = AESUtils.encrypt("12.345678", "1-1-1");
		assertEquals("12.345678", AESUtils.decrypt(encrypted, "1-1-1"));
		assertThrows(GeneralSecurityException.class, new Executable() {
			public void execute() throws Throwable {
				AESUtils.decrypt(encrypted, "1-1-2");
			}
		});
		assertThrows(GeneralSecurityException.class, new Executable() {
			public void execute() throws Throwable {
				AESUtils.decrypt("12.5", "1-1-1");
			}
		});
	}
}
