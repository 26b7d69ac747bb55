package com.drametia.sec.aes.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void anEncryptedFileDecryptsToItsContent(@TempDir Path dir) throws Exception {
		byte[] content = "降效条件 ÷ 系数".repeat(1000).getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("plain").toFile();
		Files.write(plain.toPath(), content);
		File encrypted = dir.resolve("enc").toFile();
		try (FileOutputStream out = new FileOutputStream(encrypted)) {
			AESUtils.encryptFile("<AES_KEY_PLACEHOLDER>", plain.getPath(), out);
		}
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		AESUtils.decryptFile("<AES_KEY_PLACEHOLDER>", encrypted.getPath(), decrypted);
		assertArrayEquals(content, decrypted.toByteArray());
	}
}
