/*
 * Builds and parses the clear header that starts every project file. The header is four mark
 * bytes, followed by the version and the survey XML, each written as a 4-byte big-endian length
 * and then its bytes. readHeader checks the mark and both lengths and reports the header's total
 * size, which is where the IV and the encrypted zip begin. getDecryProjectFile passes that offset
 * to ProjectCryptManager, and ProjectZipUtil reads the survey from the same header without
 * decrypting anything.
 */
package com.drametia.mole.projectfile.file;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The header of a project file: a mark, the file version and the project survey as XML, all
 * readable without decrypting the zip that follows.
 */
public class ProjectContentService {
	static final byte[] MAGIC = new byte[] { 'D', 'M', 'P', 'F' };
	/**
	 * Each length read from a file is capped at 64 MiB, so a damaged length cannot make readPart
	 * allocate a huge array.
	 */
	private static final int MAX_PART_LENGTH = 64 * 1024 * 1024;

	/** The header for a project saved in the version: mark, version, survey XML. */
	public static byte[] getProjectHeader(Survey survey, String ver) throws IOException {
		// A null version is written with zero length, and a null survey is written as an empty
		// survey part.
		byte[] verBytes = (ver == null ? "" : ver).getBytes(PersistentUtil.ENCODING);
		byte[] surveyBytes = new byte[0];
		if (survey != null) {
			ByteArrayOutputStream surveyOut = new ByteArrayOutputStream();
			PersistentUtil.saveToXML(PersistentUtil.getXStream(), survey, surveyOut);
			surveyBytes = surveyOut.toByteArray();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.write(MAGIC);
		// DataOutputStream writes int lengths big-endian, matching readInt in readPart.
		out.writeInt(verBytes.length);
		out.write(verBytes);
		out.writeInt(surveyBytes.length);
		out.write(surveyBytes);
		out.flush();
		return bos.toByteArray();
	}

	/**
	 * Reads the header of the project file, keeps its version in
	 * ProjectFileConstant.CUR_PROJECT_VERSINO and gives where the encrypted content starts.
	 */
	public static int getEncryProjectContent(File projectFile) throws IOException {
		Header header = readHeader(projectFile);
		if (header == null) {
			throw new IOException("不是有效的工程文件：" + projectFile.getName());
		}
		// This overwrites the shared static version on every call, so later readers of
		// CUR_PROJECT_VERSINO see the file most recently passed here.
		ProjectFileConstant.CUR_PROJECT_VERSINO = header.version;
		return header.length;
	}

	/** Decrypts the project file into a zip in a new temporary folder and gives the zip's path. */
	public static String getDecryProjectFile(File projectFile) throws IOException {
		Header header = readHeader(projectFile);
		if (header == null) {
			throw new IOException("不是有效的工程文件：" + projectFile.getName());
		}
		// Each call makes a new temporary folder that is not removed here, so the caller owns both
		// the zip and its folder.
		File folder = Files.createTempDirectory("prj").toFile();
		File zipFile = new File(folder, projectFile.getName() + ".zip");
		ProjectCryptManager.getProjectCrypt(header.version).decryptProjectContent(projectFile, header.length, zipFile);
		return zipFile.getPath();
	}

	/** The header of the file, or null when the file is no project file. */
	static Header readHeader(File projectFile) throws IOException {
		// A file under 12 bytes (the mark plus two lengths) cannot hold a header and is treated as
		// no project file.
		if (projectFile == null || !projectFile.isFile() || projectFile.length() < MAGIC.length + 8) {
			return null;
		}
		DataInputStream in = new DataInputStream(new FileInputStream(projectFile));
		try {
			byte[] magic = new byte[MAGIC.length];
			in.readFully(magic);
			for (int i = 0; i < MAGIC.length; i++) {
				if (magic[i] != MAGIC[i]) {
					return null;
				}
			}
			// A part cut short by the end of the file makes readFully throw EOFException. Only a
			// wrong mark or a rejected length gives null.
			byte[] verBytes = readPart(in, projectFile.length());
			byte[] surveyBytes = readPart(in, projectFile.length());
			if (verBytes == null || surveyBytes == null) {
				return null;
			}
			Header header = new Header();
			header.version = new String(verBytes, PersistentUtil.ENCODING);
			header.survey = surveyBytes;
			// This is the offset of the IV. For example, a 4-byte version and an empty survey give
			// 4 + 8 + 4 + 0 = 16.
			header.length = MAGIC.length + 8 + verBytes.length + surveyBytes.length;
			return header;
		} finally {
			in.close();
		}
	}

	private static byte[] readPart(DataInputStream in, long fileLength) throws IOException {
		int length = in.readInt();
		// A length that is negative, over the cap, or longer than the whole file marks the file as
		// damaged or not a project file.
		if (length < 0 || length > MAX_PART_LENGTH || length > fileLength) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/** A read project-file header. */
	static class Header {
		/**
		 * version is decoded with PersistentUtil.ENCODING, the encoding it was written in. survey
		 * holds the raw XML bytes, and length is the full header size.
		 */
		String version;
		byte[] survey;
		int length;
	}
}
