package com.drametia.mole.projectfile.file;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a project's working folder into the zip that is encrypted into the project file, unpacks
 * it, and reads the survey and password from a project file's header.
 */
public class ProjectZipUtil {
	public static final String SURVEY_FILE = "Survey.xml";
	private static final String PASSWORD_ITEM = "密码";

	public static void zipFile(Survey survey, File folder, String outputFileName) throws IOException {
		zipFile(survey, folder, outputFileName, ProjectFileConstant.SAVE_PROJECT_VERSION);
	}

	/**
	 * Zips every file under the folder; the given survey is written as Survey.xml in place of the
	 * folder's, and the version is kept as the zip comment.
	 */
	public static void zipFile(Survey survey, File folder, String outputFileName, String ver) throws IOException {
		File outFile = new File(outputFileName);
		File parent = outFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
		try {
			if (ver != null) {
				zos.setComment(ver);
			}
			if (survey != null) {
				zos.putNextEntry(new ZipEntry(SURVEY_FILE));
				PersistentUtil.saveToXML(PersistentUtil.getXStream(), survey, zos);
				zos.closeEntry();
			}
			if (folder != null && folder.isDirectory()) {
				addFolder(zos, folder, "", survey != null, outFile.getAbsoluteFile());
			}
		} finally {
			zos.close();
		}
	}

	private static void addFolder(ZipOutputStream zos, File folder, String prefix, boolean skipSurvey, File outFile)
			throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				addFolder(zos, file, name + "/", skipSurvey, outFile);
				continue;
			}
			if ((skipSurvey && SURVEY_FILE.equals(name)) || file.getAbsoluteFile().equals(outFile)) {
				continue;
			}
			zos.putNextEntry(new ZipEntry(name));
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				copy(in, zos);
			} finally {
				in.close();
			}
			zos.closeEntry();
		}
	}

	/** Unpacks the zip into the folder. */
	public static void unZipCompressFile(String zipFile, String folder) throws IOException {
		File target = new File(folder);
		String targetPath = target.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (!file.getCanonicalPath().startsWith(targetPath)) {
					throw new ZipException("压缩文件中的路径不合法：" + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/** The survey in the header of a project file, or null when the file is no project file. */
	public static Survey parseZipInfo(File file) throws IOException {
		ProjectContentService.Header header = ProjectContentService.readHeader(file);
		if (header == null || header.survey.length == 0) {
			return null;
		}
		Object obj = PersistentUtil.loadFromXML(new ByteArrayInputStream(header.survey));
		return obj instanceof Survey ? (Survey) obj : null;
	}

	/** The stored (MD5) password of a project file, "" when it has none. */
	public static String getProjectPwd(File file) throws IOException {
		Survey survey = parseZipInfo(file);
		if (survey == null) {
			return "";
		}
		SurveyItem item = survey.getItemByName(PASSWORD_ITEM);
		return item == null || item.getValue() == null ? "" : item.getValue();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
