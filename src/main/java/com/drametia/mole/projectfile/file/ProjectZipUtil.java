/*
 * Packs a working folder into the plain zip that ProjectCryptManager later encrypts, and unpacks
 * that zip after decryption. The survey and password are read from the project file's clear header
 * through ProjectContentService.readHeader, so neither needs the zip or decryption.
 */
package com.drametia.mole.projectfile.file;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.support.zip.CompressManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a project's working folder into the zip that is encrypted into the project file, unpacks
 * it, and reads the survey and password from a project file's header.
 */
public class ProjectZipUtil {
	public static final String SURVEY_FILE = "Survey.xml";
	private static final String PASSWORD_ITEM = "密码";

	public static void zipFile(Survey survey, File folder, String outputFileName) throws IOException {
		// Without an explicit version, the zip comment is the current save version.
		zipFile(survey, folder, outputFileName, ProjectFileConstant.SAVE_PROJECT_VERSION);
	}

	/**
	 * Zips every file under the folder; the given survey is written as Survey.xml only when the
	 * folder holds none, and the version is kept as the zip comment.
	 */
	public static void zipFile(Survey survey, File folder, String outputFileName, String ver) throws IOException {
		File outFile = new File(outputFileName);
		ZipOutputStream zos = CompressManager.openZip(outFile);
		try {
			// A null version leaves the zip without a comment.
			if (ver != null) {
				zos.setComment(ver);
			}
			// A Survey.xml already in the folder takes precedence. Writing the given survey as
			// well would put two entries of that name in the zip, which ZipOutputStream refuses.
			if (survey != null && !new File(folder, SURVEY_FILE).isFile()) {
				zos.putNextEntry(new ZipEntry(SURVEY_FILE));
				PersistentUtil.saveToXML(PersistentUtil.getXStream(), survey, zos);
				zos.closeEntry();
			}
			// A missing folder still produces a zip, holding at most the survey.
			if (folder != null && folder.isDirectory()) {
				CompressManager.addFolder(zos, folder, "", outFile.getAbsoluteFile(), null);
			}
		} finally {
			zos.close();
		}
	}

	/** Unpacks the zip into the folder. */
	public static void unZipCompressFile(String zipFile, String folder) throws IOException {
		new CompressManager().unzip(new File(zipFile), new File(folder));
	}

	/** The survey in the header of a project file, or null when the file is no project file. */
	public static Survey parseZipInfo(File file) throws IOException {
		ProjectContentService.Header header = ProjectContentService.readHeader(file);
		// An empty survey part, as written for a null survey, reads as no survey.
		if (header == null || header.survey.length == 0) {
			return null;
		}
		Object obj = PersistentUtil.loadFromXML(new ByteArrayInputStream(header.survey));
		// XML that does not hold a Survey also gives null.
		return obj instanceof Survey ? (Survey) obj : null;
	}

	/** The stored (MD5) password of a project file, "" when it has none. */
	public static String getProjectPwd(File file) throws IOException {
		Survey survey = parseZipInfo(file);
		if (survey == null) {
			return "";
		}
		SurveyItem item = survey.getItemByName(PASSWORD_ITEM);
		// The result is also "" when the survey has no password item or the item has no value, so
		// callers only need to test for empty.
		return item == null || item.getValue() == null ? "" : item.getValue();
	}
}
