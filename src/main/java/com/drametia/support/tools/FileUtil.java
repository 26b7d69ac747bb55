/*
 * Static helpers for files and folders on the local disk: building paths, checking existence and
 * names, copying, moving, deleting, listing, and reading text without a UTF-8 byte-order mark.
 * Most methods report failure through a return value (false, 0, an empty list or a message) rather
 * than an exception. copyFile prints its IOException, cutFile and saveFile pass theirs on, and
 * genTmpFile and getExcludeBomInputStream wrap theirs in UncheckedIOException. The copy, move and
 * save helpers create missing parent folders first. getFiles and searchFiles share one recursive
 * walker, collect.
 */
package com.drametia.support.tools;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/** File and folder helpers: paths, copying, deleting, listing, file-name checks. */
public class FileUtil {

	/**
	 * Characters rejected by checkFileNameLegality and legalityInput and dropped by
	 * removeIllegalChar; each character of the input is looked up here with indexOf.
	 */
	private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

	public static File build(String base, String... parts) {
		return build(new File(base), parts);
	}

	/**
	 * Each part is added as a child path, so build("data", "a", "b.txt") gives data/a/b.txt with
	 * the platform separator; null parts returns base unchanged.
	 */
	public static File build(File base, String... parts) {
		File file = base;
		if (parts != null) {
			for (String part : parts) {
				file = new File(file, part);
			}
		}
		return file;
	}

	/**
	 * Both slash kinds count as already ending the path, so "c:/x/" is returned as is; otherwise
	 * the platform separator is added, and null gives the separator alone.
	 */
	public static String includeTrailingBackslash(String path) {
		if (path == null) {
			return File.separator;
		}
		if (path.endsWith("/") || path.endsWith("\\")) {
			return path;
		}
		return path + File.separator;
	}

	public static String getCanonicalPath(String path) {
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public static String getDir(String path) {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		return parent == null ? path : parent.getPath();
	}

	/**
	 * Makes the parent folder of path through getDir, not path itself: createDir("out/a/b.txt")
	 * makes out/a. Returns "" on success or when the folder already exists; otherwise it returns a
	 * message for a blank path, a file with that name, or a failed mkdirs.
	 */
	public static String createDir(String path) {
		if (StringUtil.isEmpty(path)) {
			return "路径为空";
		}
		File dir = new File(getDir(path));
		if (dir.isDirectory()) {
			return "";
		}
		if (dir.exists()) {
			return "已存在同名文件：" + dir.getPath();
		}
		if (!dir.mkdirs()) {
			return "无法创建文件夹：" + dir.getPath();
		}
		return "";
	}

	public static boolean fileExist(String path) {
		return path != null && fileExist(new File(path));
	}

	public static boolean fileExist(File file) {
		return file != null && file.isFile();
	}

	public static boolean directoryExist(String path) {
		return path != null && directoryExist(new File(path));
	}

	public static boolean directoryExist(File file) {
		return file != null && file.isDirectory();
	}

	/**
	 * The extension keeps its dot and starts at the last dot of the name: "dir.v2/a.tar.gz" gives
	 * ".gz", "README" gives "", and ".bashrc" gives the whole name.
	 */
	public static String getFileExtension(String path) {
		String name = new File(path).getName();
		int index = name.lastIndexOf('.');
		return index < 0 ? "" : name.substring(index);
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * Strips the extension ignoring case, so ("Data.ZHJ", ".zhj") gives "Data"; a null or
	 * unmatched extension leaves the name whole.
	 */
	public static String getFileName(File file, String extension) {
		String name = file.getName();
		if (extension != null && name.toLowerCase().endsWith(extension.toLowerCase())) {
			return name.substring(0, name.length() - extension.length());
		}
		return name;
	}

	public static String getTrueFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * Gives 0 for null, missing and folder paths, so an empty file cannot be told from an absent
	 * one.
	 */
	public static long getFileSize(File file) {
		return file == null || !file.isFile() ? 0 : file.length();
	}

	/**
	 * Null and whitespace-only names count as illegal here, whereas legalityInput accepts null and
	 * empty input and checks only the characters.
	 */
	public static boolean checkFileNameLegality(String name) {
		if (StringUtil.isEmpty(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean legalityInput(String input) {
		if (input == null) {
			return true;
		}
		for (int i = 0; i < input.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(input.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static String removeIllegalChar(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (ILLEGAL_CHARS.indexOf(c) < 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean copyFile(File src, File dest) {
		return copyFile(src, dest, true);
	}

	/**
	 * Returns false without touching dest when src is not an existing file, dest is null, or dest
	 * exists and overwrite is false. Otherwise it creates the parent folders and copies with
	 * replacement, so overwrite true replaces an existing dest. Copy errors are printed and give
	 * false.
	 */
	public static boolean copyFile(File src, File dest, boolean overwrite) {
		if (src == null || !src.isFile() || dest == null) {
			return false;
		}
		if (dest.exists() && !overwrite) {
			return false;
		}
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean fileCopy(String src, String dest) {
		return copyFile(new File(src), new File(dest), true);
	}

	/**
	 * Copies depth first, creating folders and overwriting files. A failing child clears the
	 * result, but the remaining children are still copied. An unlistable src gives true with
	 * nothing copied.
	 */
	public static boolean copyFolder(File src, File dest) {
		if (src == null || !src.isDirectory()) {
			return false;
		}
		if (!dest.exists() && !dest.mkdirs()) {
			return false;
		}
		boolean result = true;
		File[] files = src.listFiles();
		if (files == null) {
			return result;
		}
		for (File file : files) {
			File target = new File(dest, file.getName());
			if (file.isDirectory()) {
				result &= copyFolder(file, target);
			} else {
				result &= copyFile(file, target, true);
			}
		}
		return result;
	}

	public static void cutFile(File src, File dest) throws IOException {
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}

	/**
	 * Children go first because File.delete removes only empty folders. Their results are ignored,
	 * so any child that remains makes the final delete, and the result, false. A plain file is
	 * deleted too.
	 */
	public static boolean deleteFolder(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		return file.delete();
	}

	public static boolean deleteFolder(String path) {
		return path != null && deleteFolder(new File(path));
	}

	/**
	 * keepSuffix must not be null; it is lower-cased here so that deleteExcept matches it ignoring
	 * case.
	 */
	public static boolean deleteFolder(String path, String keepSuffix) {
		return deleteExcept(new File(path), keepSuffix.toLowerCase());
	}

	/**
	 * Returns true when the file no longer exists afterwards. A kept file returns false, and that
	 * false keeps every folder above it. Example: a dir holding a.zhj and b.txt with suffix ".zhj"
	 * loses b.txt, keeps a.zhj and dir, and returns false.
	 */
	private static boolean deleteExcept(File file, String keepSuffix) {
		if (!file.exists()) {
			return true;
		}
		if (file.isFile()) {
			if (file.getName().toLowerCase().endsWith(keepSuffix)) {
				return false;
			}
			return file.delete();
		}
		boolean empty = true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!deleteExcept(child, keepSuffix)) {
					empty = false;
				}
			}
		}
		return empty && file.delete();
	}

	public static List<File> getFiles(String path, String extension, boolean recursive) {
		List<File> result = new ArrayList<File>();
		collect(new File(path), "", extension == null || extension.length() == 0 ? null : new String[] { extension },
				recursive, result);
		return result;
	}

	public static List<File> searchFiles(File folder, String namePart, String[] suffixes, boolean recursive) {
		List<File> result = new ArrayList<File>();
		collect(folder, namePart, suffixes, recursive, result);
		return result;
	}

	/**
	 * A file is added when its lower-cased name contains namePart (if one is given) and ends with
	 * any of suffixes (if any are given). Folders are never added and are entered only when
	 * recursive is true. A null or unlistable folder adds nothing.
	 */
	private static void collect(File folder, String namePart, String[] suffixes, boolean recursive,
			List<File> result) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					collect(file, namePart, suffixes, recursive, result);
				}
				continue;
			}
			String name = file.getName().toLowerCase();
			if (!StringUtil.isStringEmptyOrNull(namePart) && !name.contains(namePart.toLowerCase())) {
				continue;
			}
			if (suffixes == null || suffixes.length == 0) {
				result.add(file);
				continue;
			}
			for (String suffix : suffixes) {
				if (name.endsWith(suffix.toLowerCase())) {
					result.add(file);
					break;
				}
			}
		}
	}

	/**
	 * Replaces any existing content. The stream is closed quietly even when the write fails, and
	 * the write error still propagates.
	 */
	public static void saveFile(byte[] data, File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			IOUtil.close(out);
		}
	}

	/**
	 * Each call creates a new, empty, uniquely named file in the program's temp folder, creating
	 * that folder if needed; the caller must delete it.
	 */
	public static File genTmpFile() {
		File dir = new File(SystemPathInfo.getSystemTmpFilePath());
		dir.mkdirs();
		try {
			return File.createTempFile("tmp", ".tmp", dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads up to three bytes and drops them only when they are the UTF-8 mark EF BB BF; otherwise
	 * it pushes back what was read, so short and empty files come through whole. The caller must
	 * close the returned reader.
	 */
	public static InputStreamReader getExcludeBomInputStream(String path, String encoding) {
		try {
			PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(path)), 3);
			byte[] head = new byte[3];
			int read = in.read(head, 0, 3);
			boolean bom = read == 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF;
			if (!bom && read > 0) {
				in.unread(head, 0, read);
			}
			return new InputStreamReader(in, encoding);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		return XMLUtil.getNodeAttributes(reader);
	}
}
