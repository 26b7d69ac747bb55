/*
 * Points the workbench property at a JUnit temporary folder and checks what Cipher gives for a
 * plain-text file, a file never written and an unencrypted string.
 */
package com.drametia.sec.documnet.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the Cipher cannot decrypt: a document gives a reason instead of a path, a text gives nothing. */
class CipherTest {

	/**
	 * Cleared after every test, failed ones too, because a system property outlives the test and
	 * would go on naming a deleted folder.
	 */
	@AfterEach
	void clearWorkbench() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	@Test
	void aForeignDocumentGivesAReasonAndAPlainTextNothing(@TempDir Path dir) throws Exception {
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, dir.toString());
		File foreign = dir.resolve("b.sl").toFile();
		Files.write(foreign.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
		String reason = new Cipher().desCryptFile("TSLCipherHandler", foreign.getPath());
		// A null parent means a bare message, not a path under the temporary folder.
		assertNull(new File(reason).getParent());
		assertNull(new File(new Cipher().desCryptFile("TSLCipherHandler", dir.resolve("无.sl").toString())).getParent());
		assertEquals("", new Cipher().desCryptStr("not encrypted"));
	}
}
