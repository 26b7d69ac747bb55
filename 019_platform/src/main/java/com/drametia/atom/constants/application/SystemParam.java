package com.drametia.atom.constants.application;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** Fixed system parameters read from SystemData/SystemParam.properties: RG_MATE_CODES lists the codes of the labour materials, separated by commas. */
public class SystemParam {

	private static SystemParam instance;

	private Set<String> rgMateCodes = new HashSet<String>();

	private SystemParam() {
		File file = new File(SystemPathInfo.getSystemDataFilePath(), "SystemParam.properties");
		if (!file.isFile()) {
			return;
		}
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(in);
		}
		String codes = properties.getProperty("RG_MATE_CODES", "");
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

	public boolean isRGMate(String code) {
		return code != null && rgMateCodes.contains(code.trim());
	}
}
