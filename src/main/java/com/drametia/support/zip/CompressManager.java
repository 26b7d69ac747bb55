/*
 * Packs a folder tree into a zip file and extracts one back with java.util.zip streams. zip opens
 * the archive with openZip and fills it through the recursive addFolder, which also works on a
 * stream that is already open. unzip refuses entries that would land outside the target folder.
 * Both directions move bytes through copy.
 */
package com.drametia.support.zip;

import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

/** Zips a project folder into one file and unzips it back. */
public class CompressManager {

	public void zip(File folder, File zipFile) throws IOException {
		ZipOutputStream out = openZip(zipFile);
		try {
			// Entry names start inside the folder, so the folder's own name is not stored. Passing
			// the zip's absolute file keeps an archive written inside the folder from adding
			// itself.
			addFolder(out, folder, "", zipFile.getAbsoluteFile(), null);
		} finally {
			// Closing writes the zip's central directory; without it the file is not a readable
			// archive.
			out.close();
		}
	}

	/** A zip stream that writes the file; its folder is made when missing. */
	public static ZipOutputStream openZip(File zipFile) throws IOException {
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
	}

	/** Adds every file and folder under the folder, but the zip itself and the entry named skipName. */
	public static void addFolder(ZipOutputStream out, File folder, String prefix, File zipFile, String skipName)
			throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Names always use '/'. Folders also get an entry ending in '/', so empty folders are
			// kept.
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, file, name + "/", zipFile, skipName);
			} else if (!name.equals(skipName) && !file.getAbsoluteFile().equals(zipFile)) {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	public void unzip(File zipFile, File folder) throws IOException {
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		// The trailing separator stops a sibling folder such as out2 from passing the prefix test
		// for out.
		String root = folder.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				// An entry such as "../x" resolves outside root and stops extraction with a
				// ZipException; entries already written stay on disk.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new ZipException("压缩文件中的路径不合法：" + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				// Overwrites an existing file of the same name.
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					copy(in, out);
				} finally {
					IOUtil.close(out);
				}
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// On a ZipInputStream, read returns -1 at the end of the current entry, so each call
		// copies a single entry.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
