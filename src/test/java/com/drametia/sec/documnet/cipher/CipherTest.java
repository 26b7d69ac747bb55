package com.drametia.sec.documnet.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherTest {

	@AfterEach
	void clearWorkbench() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	@Test
	void aDocumentDecryptsIntoATemporaryFileAndAForeignOneGivesAReason(@TempDir Path dir) throws Exception {
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, dir.toString());
		byte[] iv = new byte[16];
		iv[3] = 7;
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, Cipher.getKey("TSLCipherHandler"), new IvParameterSpec(iv));
		File doc = dir.resolve("a.sl").toFile();
		try (FileOutputStream out = new FileOutputStream(doc)) {
			out.write(Cipher.HEADER);
			out.write(iv);
			out.write(aes.doFinal("<SL>算量</SL>".getBytes("GBK")));
		}
		String path = new Cipher().desCryptFile("TSLCipherHandler", doc.getPath());
		assertEquals("<SL>算量</SL>", new String(Files.readAllBytes(new File(path).toPath()), "GBK"));

		File foreign = dir.resolve("b.sl").toFile();
		Files.write(foreign.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
		String reason = new Cipher().desCryptFile("TSLCipherHandler", foreign.getPath());
		assertNull(new File(reason).getParent());
	}

	@Test
	void anEncryptedTextDecrypts() throws Exception {
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, Cipher.getKey("TEst08CipherHandler"));
		String text = Base64.getEncoder().encodeToString(aes.doFinal("<PASS>123</PASS>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("<PASS>123</PASS>", new Cipher().desCryptStr(text));
		assertEquals("", new Cipher().desCryptStr("not encrypted"));
	}
}
