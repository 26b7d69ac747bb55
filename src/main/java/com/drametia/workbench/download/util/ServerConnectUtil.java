/*
 * Resolves the server folder on every call from the trimmed MONFILE_SERVER_DIR property, or from
 * MonFileServer under the user data folder when that property is absent or blank; isConnect only
 * checks that this folder is a directory.
 */
package com.drametia.workbench.download.util;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;

/** Stand-in for the price-file download server: a folder on this machine (the MONFILE_SERVER_DIR option, by default UserData/MonFileServer) holding the files offered for download. */
public class ServerConnectUtil {

	public static File getServerFolder() {
		String dir = GlobalParams.getParams().getProperty("MONFILE_SERVER_DIR");
		if (dir == null || dir.trim().length() == 0) {
			return new File(SystemPathInfo.getUserDataFilePath(), "MonFileServer");
		}
		return new File(dir.trim());
	}

	public static boolean isConnect() {
		return getServerFolder().isDirectory();
	}
}
