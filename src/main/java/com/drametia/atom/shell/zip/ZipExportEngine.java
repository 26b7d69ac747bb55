/*
 * Unpacks the archive from the Pigonhole folder into Temp/PigonholeExport, where the caller picks
 * out or changes files. zipNewPigonholeFile then packs whatever is left there into a new archive,
 * and deleteExportDir removes the folder. getPigonholeFile must come first, because
 * zipNewPigonholeFile only packs the current content of the export folder.
 */
package com.drametia.atom.shell.zip;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The archive of set-aside files (Pigonhole): unpacks it to an export folder to pick files out,
 * packs what is left back, and removes the export folder.
 */
public class ZipExportEngine {

	public static final String ARCHIVE_NAME = "Pigonhole.zip";

	private File exportDir;

	public ZipExportEngine() {
		// The folder depends on the workbench path at construction time; an instance does not
		// follow later changes.
		exportDir = new File(SystemPathInfo.getSystemTmpFilePath(), "PigonholeExport");
	}

	public File getExportDir() {
		return exportDir;
	}

	/**
	 * A missing archive returns an empty list and leaves any earlier export folder as it was.
	 */
	public List<File> getPigonholeFile() {
		List<File> files = new ArrayList<File>();
		File archive = new File(SystemPathInfo.getPigonholePath(), ARCHIVE_NAME);
		if (!archive.isFile()) {
			return files;
		}
		// The previous export is wiped first, so files from an earlier run are not packed back
		// later.
		deleteExportDir();
		exportDir.mkdirs();
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(archive));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Entry paths are flattened to their last name. Two entries with the same name
				// overwrite each other, the later one winning, and the file is then listed twice.
				File target = new File(exportDir, new File(entry.getName()).getName());
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
				files.add(target);
			}
		} catch (IOException e) {
			e.printStackTrace();
			deleteExportDir();
			files.clear();
		} finally {
			close(in);
		}
		return files;
	}

	/**
	 * The archive is written to a ".tmp" file and only then moved over the old one, so a failed
	 * write leaves the previous archive in place. Subfolders of the export folder are not packed.
	 */
	public void zipNewPigonholeFile(String folder) {
		File[] files = exportDir.listFiles();
		// listFiles gives null when the export folder does not exist, so without a prior export
		// nothing is written.
		if (files == null) {
			return;
		}
		File archive = new File(folder, ARCHIVE_NAME);
		archive.getParentFile().mkdirs();
		File tmpArchive = new File(folder, ARCHIVE_NAME + ".tmp");
		boolean done = false;
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(tmpArchive));
			for (File file : files) {
				if (!file.isFile()) {
					continue;
				}
				out.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			// Closing inside the try means an error while finishing the zip counts as a failure,
			// before done is set.
			out.close();
			done = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
			if (done) {
				// The old archive is deleted first because File.renameTo may refuse to overwrite
				// an existing file on some platforms.
				archive.delete();
				tmpArchive.renameTo(archive);
			} else {
				tmpArchive.delete();
			}
		}
	}

	public void deleteExportDir() {
		delete(exportDir);
	}

	/**
	 * Children are removed first because File.delete only removes an empty directory. A missing
	 * file is a no-op.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
		// loop stops only at the end.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Close errors are only printed, so they never hide the result of the main work.
	 */
	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
