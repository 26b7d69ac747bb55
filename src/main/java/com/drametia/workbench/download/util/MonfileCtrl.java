/*
 * Finds requested price files in ServerConnectUtil's folder, copies them into the program's
 * price-file folder, and reports a local file the server has newer. getDownLoadMonfile lists the
 * MonFile entries that downloadMonfile then copies. The copy takes the server's modification time,
 * which checkMonFileUpdate compares later.
 */
package com.drametia.workbench.download.util;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.workbench.download.model.MonFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Fetches price files (.zhj, machine shifts .tbj) from the price-file server into the program's price-file folder, and tells which local files the server has newer. */
public class MonfileCtrl {

	public static final String MON_EXTENSION = ".zhj";

	public static final String JXTB_EXTENSION = ".tbj";

	/**
	 * Tries the name as given, then with .zhj, then with .tbj, and the first existing file wins,
	 * so A.zhj is chosen over A.tbj.
	 */
	private static MonFile findOnServer(String name) {
		File folder = ServerConnectUtil.getServerFolder();
		String[] candidates = { name, name + MON_EXTENSION, name + JXTB_EXTENSION };
		for (String candidate : candidates) {
			File file = new File(folder, candidate);
			if (file.isFile()) {
				return new MonFile(name, file.getName(), file.getPath(), file.lastModified());
			}
		}
		return null;
	}

	/**
	 * Empty when names is null or the server folder is not a directory; names with no matching
	 * file are skipped.
	 */
	public static List<MonFile> getDownLoadMonfile(List<String> names) {
		List<MonFile> result = new ArrayList<MonFile>();
		if (names == null || !ServerConnectUtil.isConnect()) {
			return result;
		}
		for (String name : names) {
			MonFile monFile = findOnServer(name);
			if (monFile != null) {
				result.add(monFile);
			}
		}
		return result;
	}

	public static boolean downloadMonfile(MonFile monFile) {
		File target = new File(SystemPathInfo.getMonthFilePath(), monFile.getFileName());
		boolean done = FileUtil.copyFile(new File(monFile.getSourcePath()), target, true);
		if (done) {
			// Copying the server time keeps checkMonFileUpdate from reporting a file that was just
			// downloaded.
			target.setLastModified(monFile.getLastModified());
		} else {
			HyLogUtil.logError("price file not downloaded: " + monFile.getName());
		}
		return done;
	}

	/**
	 * Returns the first name whose server file is strictly newer than the local copy, or "" when
	 * there is none. A name missing on either side is never reported.
	 */
	public String checkMonFileUpdate(List<String> names, boolean isMon) {
		if (names == null || !ServerConnectUtil.isConnect()) {
			return "";
		}
		String extension = isMon ? MON_EXTENSION : JXTB_EXTENSION;
		for (String name : names) {
			File server = new File(ServerConnectUtil.getServerFolder(), name + extension);
			File local = new File(SystemPathInfo.getMonthFilePath(), name + extension);
			if (server.isFile() && local.isFile() && server.lastModified() > local.lastModified()) {
				return name;
			}
		}
		return "";
	}
}
