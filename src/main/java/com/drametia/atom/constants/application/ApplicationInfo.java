/*
 * Startup code sets process-wide facts through public fields and setters. The version is loaded
 * lazily once and cached: first from version.properties in the install directory, then from the
 * bundle's OSGi version, and finally a fixed 1.0.0.
 */
package com.drametia.atom.constants.application;

import com.drametia.atom.comm.util.PropertyUtil;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/** What this run of the program is: its name and type, its ports, its version. */
public class ApplicationInfo {

	public static String ApplicationName = "示例计价软件";

	public static String ApplicationSubName;

	public static int ApplicationType = 1;

	public static int ApplicationPort;

	public static boolean isTBVersion = false;

	private static Integer port;

	private static Integer h2Port;

	private static boolean devModel = false;

	private static VersionInfo versionInfo;

	public static Integer getPort() {
		return port;
	}

	public static void setPort(Integer value) {
		port = value;
	}

	public static Integer getH2Port() {
		return h2Port;
	}

	public static void setH2Port(Integer value) {
		h2Port = value;
	}

	public static boolean isDevModel() {
		return devModel;
	}

	public static void setDevModel(boolean value) {
		devModel = value;
	}

	/**
	 * Synchronized so concurrent first callers share one load. Later calls return the cached
	 * object even if the file changes.
	 */
	public static synchronized VersionInfo fetchAppVersoin() {
		if (versionInfo != null) {
			return versionInfo;
		}
		File file = new File(SystemPathInfo.getWorkBenchPath(), "version.properties");
		Properties properties = PropertyUtil.getLocalProperty(file.getPath());
		if (properties != null) {
			versionInfo = new VersionInfo(properties.getProperty("version"), properties.getProperty("build"),
					properties.getProperty("subName"));
		}
		// This is reached only when the file is absent or unreadable. A present file always yields
		// an object, and its missing keys become empty strings.
		if (versionInfo == null) {
			versionInfo = getDefaultVersion("com.drametia.mole.molemangerv3");
		}
		return versionInfo;
	}

	public static VersionInfo getDefaultVersion(String pluginId) {
		Bundle bundle = null;
		// This covers the platform being absent or unusable, for example a run outside the OSGi
		// runtime. It then falls back to 1.0.0 with an empty build.
		try {
			bundle = Platform.getBundle(pluginId);
		} catch (RuntimeException e) {
			bundle = null;
		} catch (NoClassDefFoundError e) {
			bundle = null;
		}
		if (bundle == null) {
			return new VersionInfo("1.0.0", "", null);
		}
		org.osgi.framework.Version version = bundle.getVersion();
		// The qualifier leaves the simple version and becomes the build, so bundle 2.3.1.v7 gives
		// version 2.3.1 and build v7.
		String simple = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
		return new VersionInfo(simple, version.getQualifier(), null);
	}

	public static void buildApplicationSubName() {
		String subName = fetchAppVersoin().getSubName();
		// A blank or missing subName leaves the field null rather than empty, so "  " gives null
		// and " Pro " gives Pro.
		ApplicationSubName = subName == null || subName.trim().length() == 0 ? null : subName.trim();
	}
}
