/*
 * Builds ciphertext by hand with SM4.encryptBlock and checks that SM4Utils decrypts it. It tests
 * one known block, then a padded string in ECB mode, then a padded file in CBC mode that starts
 * after a header.
 */
package com.drametia.sec.sm.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SM4UtilsTest {

	private static final String KEY = "0123456789abcdef";

	private static final String IV = "fedcba9876543210";

	@Test
	void theBlockCipherMeetsTheStandardsExample() {
		// The same 16 bytes serve as key and as plaintext block, so the expected ciphertext is a
		// fixed known answer.
		byte[] key = Util.hexStringToBytes("0123456789abcdeffedcba9876543210");
		byte[] out = new byte[16];
		new SM4(key).encryptBlock(key, 0, out, 0);
		assertArrayEquals(Util.hexStringToBytes("681edf34d206965e86b3e94f536e4246"), out);
	}

	/**
	 * Adds 1 to 16 bytes, each holding the count: 24 bytes get eight 8s, and 32 bytes get a whole
	 * extra block of 16s.
	 */
	private static byte[] pad(byte[] data) {
		int pad = 16 - data.length % 16;
		byte[] padded = Arrays.copyOf(data, data.length + pad);
		Arrays.fill(padded, data.length, padded.length, (byte) pad);
		return padded;
	}

	@Test
	void anEcbTextDecryptsToItsPlainText() throws Exception {
		// The text is 24 UTF-8 bytes (each Chinese character takes 3) and pads to 32, so it is two
		// blocks, each encrypted on its own as ECB does.
		byte[] plain = pad("<Project Name=\"工程\"/>".getBytes(StandardCharsets.UTF_8));
		SM4 sm4 = new SM4(KEY.getBytes(StandardCharsets.UTF_8));
		byte[] encrypted = new byte[plain.length];
		for (int off = 0; off < plain.length; off += 16) {
			sm4.encryptBlock(plain, off, encrypted, off);
		}
		SM4Utils utils = new SM4Utils();
		// The key was used as its UTF-8 bytes, so with hex strings off SM4Utils must read it the
		// same way and take the data as Base64.
		utils.setSecretKey(KEY);
		utils.setHexString(false);
		assertEquals("<Project Name=\"工程\"/>", utils.decryptData_ECB(Base64.getEncoder().encodeToString(encrypted), "UTF-8"));
	}

	@Test
	void aCbcFileDecryptsFromItsStartPosition(@TempDir Path dir) throws Exception {
		// 900 bytes (six 3-byte characters, 50 times) pad to 912, which is 57 chained blocks.
		byte[] content = "备案文件内容".repeat(50).getBytes(StandardCharsets.UTF_8);
		byte[] plain = pad(content);
		SM4 sm4 = new SM4(KEY.getBytes(StandardCharsets.UTF_8));
		byte[] chain = IV.getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = new byte[plain.length];
		// CBC by hand: each block is XORed with the previous ciphertext block, or with the IV for
		// the first, before it is encrypted.
		for (int off = 0; off < plain.length; off += 16) {
			byte[] block = new byte[16];
			for (int i = 0; i < 16; i++) {
				block[i] = (byte) (plain[off + i] ^ chain[i]);
			}
			sm4.encryptBlock(block, 0, encrypted, off);
			chain = Arrays.copyOfRange(encrypted, off, off + 16);
		}
		File src = dir.resolve("src.ba").toFile();
		try (FileOutputStream out = new FileOutputStream(src)) {
			out.write("HEAD1234".getBytes(StandardCharsets.US_ASCII));
			out.write(encrypted);
		}
		File target = dir.resolve("out.xml").toFile();
		SM4Utils utils = new SM4Utils();
		utils.setSecretKey(KEY);
		utils.setIv(IV);
		utils.setHexString(false);
		// 8 skips the header exactly, and the output must equal the unpadded content, so the
		// padding is expected to be removed.
		utils.decryptData_CBC(src, 8, target);
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}
}
