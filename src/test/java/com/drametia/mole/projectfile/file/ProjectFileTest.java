/*
 * Round-trips a project folder through zipping, header writing and encryption into a .prj file,
 * then reads it back. The survey is zipped together with the folder's files. The encrypted file
 * carries a readable header built from the same survey, and decryption starts at the offset
 * getEncryProjectContent returns. Encryption and decryption each pick their crypt by version, so
 * the literal "9.10" must equal CUR_PROJECT_VERSINO. The second case checks that a foreign file
 * yields no header and that supported versions stop at 9.10.
 */
package com.drametia.mole.projectfile.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileTest {

	@TempDir
	Path dir;

	private static SurveyItem item(String name, String value) throws Exception {
		SurveyItem item = new SurveyItem();
		item.setName(name);
		item.setValue(value);
		return item;
	}

	@Test
	void headerIsReadableAndTheEncryptedZipComesBack() throws Exception {
		File folder = dir.resolve("work").toFile();
		folder.mkdirs();
		byte[] projectXml = "<Project/>".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(folder, "Project.xml").toPath(), projectXml);
		Survey survey = new Survey();
		survey.add(item("工程名称", "示例工程"));
		survey.add(item("密码", "ABC123"));

		File zip = dir.resolve("work.zip").toFile();
		File prjFile = dir.resolve("示例.prj").toFile();
		ProjectZipUtil.zipFile(survey, folder, zip.getPath());
		// The header is built from the same survey as the zip, which is why parseZipInfo and
		// getProjectPwd can answer from prjFile without decrypting anything.
		ProjectCryptManager.getProjectCrypt("9.10").encryptProject(ProjectContentService.getProjectHeader(survey, "9.10"),
				zip, prjFile);

		assertEquals("示例工程", ProjectZipUtil.parseZipInfo(prjFile).getItemByName("工程名称").getValue());
		assertEquals("ABC123", ProjectZipUtil.getProjectPwd(prjFile));
		// ISO-8859-1 maps every byte to exactly one char, so this search inspects the raw bytes
		// and shows the project XML is not stored as plain text.
		assertFalse(new String(Files.readAllBytes(prjFile.toPath()), StandardCharsets.ISO_8859_1).contains("<Project/>"));

		// start is the offset where the encrypted content begins after the header, and
		// decryptProjectContent starts reading there.
		int start = ProjectContentService.getEncryProjectContent(prjFile);
		// Pinning the constant makes a version bump fail here, since encryption used the literal
		// while decryption looks its crypt up by the constant.
		assertEquals("9.10", ProjectFileConstant.CUR_PROJECT_VERSINO);
		File decrypted = dir.resolve("dec.zip").toFile();
		ProjectCryptManager.getProjectCrypt(ProjectFileConstant.CUR_PROJECT_VERSINO).decryptProjectContent(prjFile, start,
				decrypted);
		File out = dir.resolve("out").toFile();
		ProjectZipUtil.unZipCompressFile(decrypted.getPath(), out.getPath());
		assertArrayEquals(projectXml, Files.readAllBytes(new File(out, "Project.xml").toPath()));
		// Survey.xml is the survey that zipFile wrote into the archive, so the survey travels
		// inside the encrypted payload as well as in the header.
		Survey unzipped = (Survey) PersistentUtil.loadFromXML(new File(out, "Survey.xml"));
		assertEquals("示例工程", unzipped.getItemByName("工程名称").getValue());
	}

	@Test
	void otherFilesHaveNoHeaderAndNewerVersionsAreRefused() throws Exception {
		File other = dir.resolve("other.prj").toFile();
		Files.write(other.toPath(), "not a project".getBytes(StandardCharsets.UTF_8));
		assertNull(ProjectZipUtil.parseZipInfo(other));
		// 9.9 and 9.10 pass while 9.11 fails, so versions compare part by part as numbers;
		// compared as strings, "9.9" would sort above "9.10".
		assertTrue(ProjectFileConstant.isSupportFileVer("9.9"));
		assertTrue(ProjectFileConstant.isSupportFileVer("9.10"));
		assertFalse(ProjectFileConstant.isSupportFileVer("9.11"));
		assertFalse(ProjectFileConstant.isSupportFileVer("10.0"));
	}
}
