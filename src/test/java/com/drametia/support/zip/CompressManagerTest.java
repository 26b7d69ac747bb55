/*
 * Zips a folder holding a top-level file, a file in a Chinese-named subfolder and an empty folder.
 * It then unzips the archive elsewhere and compares the files byte for byte.
 */
package com.drametia.support.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressManagerTest {

	@Test
	void aZippedProjectFolderUnzipsToTheSameFiles(@TempDir Path dir) throws Exception {
		File folder = dir.resolve("prj").toFile();
		// mkdirs creates 附件 and the empty 空 inside it; a zip keeps an empty folder only as its own
		// directory entry.
		new File(folder, "附件/空").mkdirs();
		byte[] project = "<Project/>".getBytes(StandardCharsets.UTF_8);
		byte[] attachment = "附件内容".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(folder, "Project.xml").toPath(), project);
		Files.write(new File(folder, "附件/说明.txt").toPath(), attachment);
		File zip = dir.resolve("prj.zip").toFile();
		CompressManager manager = new CompressManager();
		// The archive lies outside the folder it packs, so it cannot contain itself.
		manager.zip(folder, zip);
		File out = dir.resolve("out").toFile();
		// The folder out does not exist yet, so unzip is expected to create it along with the
		// subfolders.
		manager.unzip(zip, out);
		assertArrayEquals(project, Files.readAllBytes(new File(out, "Project.xml").toPath()));
		assertArrayEquals(attachment, Files.readAllBytes(new File(out, "附件/说明.txt").toPath()));
		assertTrue(new File(out, "附件/空").isDirectory());
	}
}
