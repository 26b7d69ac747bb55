/*
 * Hashes project passwords with MD5, tells whether a stored value needs a password check, and
 * names the auto-save folder under the user data path.
 */
package com.drametia.atom.shell.service;

import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.encrypt.MD5Util;

import java.io.File;

/** Project file options of this program: a project password is kept as its MD5, and projects auto-save under the user data folder. */
public class MqdProjectOptService implements IProjectOptService {

	public String getPwd(String srcPwd) {
		// A null or empty password is stored as "" and is not hashed.
		if (srcPwd == null || srcPwd.length() == 0) {
			return "";
		}
		return MD5Util.getMD5(srcPwd);
	}

	public boolean isNeedcheckPwd(String pwd) {
		// Both "" and the digest of "" mean there is no password, so neither requires a check.
		return pwd != null && pwd.length() > 0 && !MD5Util.getMD5("").equals(pwd);
	}

	public String getPrjAutoSavePath() {
		return new File(SystemPathInfo.getUserDataFilePath(), "AutoSave").getPath();
	}
}
