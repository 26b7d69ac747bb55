/*
 * Each read replaces the held set wholesale, so nothing from an earlier read survives. A missing
 * or unreadable file leaves an empty set rather than null, and getProperties returns that live
 * object.
 */
package com.drametia.atom.comm.util;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.util.Properties;

/** Reads a configuration file given by an absolute path or one relative to the install directory. */
public class PathDealer {

	private Properties properties = new Properties();

	public void read(String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(SystemPathInfo.getWorkBenchPath(), path);
		}
		Properties loaded = PropertyUtil.getLocalProperty(file.getPath());
		properties = loaded == null ? new Properties() : loaded;
	}

	public Properties getProperties() {
		return properties;
	}
}
