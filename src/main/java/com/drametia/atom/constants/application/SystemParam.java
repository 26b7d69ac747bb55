/*
 * One lazily built instance reads the file once, and the file is never read again afterwards. A
 * missing file or key leaves the code set empty, so isRGMate is then false for every code.
 */
package com.drametia.atom.constants.application;

import com.drametia.atom.comm.util.PropertyUtil;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** Fixed system parameters read from SystemData/SystemParam.properties: RG_MATE_CODES lists the codes of the labour materials, separated by commas. */
public class SystemParam {

	private static SystemParam instance;

	private Set<String> rgMateCodes = new HashSet<String>();

	private SystemParam() {
		File file = new File(SystemPathInfo.getSystemDataFilePath(), "SystemParam.properties");
		Properties properties = PropertyUtil.getLocalProperty(file.getPath());
		if (properties == null) {
			return;
		}
		String codes = properties.getProperty("RG_MATE_CODES", "");
		// Blank pieces are dropped and each code is trimmed, so "A1, ,B2" gives the codes A1 and
		// B2.
		for (String code : codes.split(",")) {
			if (code.trim().length() > 0) {
				rgMateCodes.add(code.trim());
			}
		}
	}

	public static synchronized SystemParam getInstance() {
		if (instance == null) {
			instance = new SystemParam();
		}
		return instance;
	}

	/**
	 * Null never matches, and the argument is trimmed first, so " A1 " matches A1.
	 */
	public boolean isRGMate(String code) {
		return code != null && rgMateCodes.contains(code.trim());
	}
}
