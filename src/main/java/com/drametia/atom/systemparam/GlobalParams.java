/*
 * Keeps one program-wide Properties map, built by loading the system file and then the user file
 * so user values override. The accessors are synchronized on the single instance, and setProperty
 * marks it modified. saveDefaultConfig writes back only the values that differ from the system
 * defaults, so the user file stays a small overlay. The typed getters turn missing or malformed
 * text into the caller's default.
 */
package com.drametia.atom.systemparam;

import com.drametia.atom.comm.util.PropertyUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

/** The program-wide options. The system defaults (SystemData/GlobalParams.properties) are overlaid with the user's settings (UserData/GlobalParams.properties), which saveDefaultConfig writes back. */
public class GlobalParams {

	public static final String FILE_NAME = "GlobalParams.properties";

	/**
	 * Built once, when the class is loaded, from the clock's current year.
	 */
	public static final String COPYRIGHT_YEAR = "Copyright © " + Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * Created on first getParams under the class lock and then reused for the life of the program.
	 */
	private static GlobalParams params;

	/**
	 * Stays false until setErpVisible is called. It is not recomputed by refresh or setProperty.
	 */
	private static boolean erpVisible = false;

	private Properties properties = new Properties();

	private boolean modified = false;

	private GlobalParams() {
		refresh();
	}

	public static synchronized GlobalParams getParams() {
		if (params == null) {
			params = new GlobalParams();
		}
		return params;
	}

	public static void setErpVisible() {
		// True when "MATE_ERP_PATTERN" has a non-empty value in the merged options.
		erpVisible = !StringUtil.isEmpty(getParams().getProperty("MATE_ERP_PATTERN"));
	}

	public static boolean isErpVisible() {
		return erpVisible;
	}

	private static File getSystemConfigFile() {
		return new File(SystemPathInfo.getSystemDataFilePath(), FILE_NAME);
	}

	private static File getUserConfigFile() {
		return new File(SystemPathInfo.getUserDataFilePath(), FILE_NAME);
	}

	/**
	 * The new map is filled completely before it replaces the old one, so readers never see a
	 * half-loaded set. Unsaved changes are dropped.
	 */
	public synchronized void refresh() {
		Properties loaded = new Properties();
		load(getSystemConfigFile(), loaded);
		load(getUserConfigFile(), loaded);
		properties = loaded;
		modified = false;
	}

	/**
	 * A file that PropertyUtil cannot read, giving null, adds nothing, so missing files simply
	 * leave the defaults.
	 */
	private static void load(File file, Properties target) {
		Properties loaded = PropertyUtil.getLocalProperty(file.getPath());
		if (loaded != null) {
			target.putAll(loaded);
		}
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	public synchronized String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * A null value removes the key. Setting the same value again, or removing a key that is
	 * absent, leaves modified as it was.
	 */
	public synchronized void setProperty(String key, String value) {
		String old = properties.getProperty(key);
		if (value == null) {
			if (old != null) {
				properties.remove(key);
				modified = true;
			}
			return;
		}
		if (!value.equals(old)) {
			properties.setProperty(key, value);
			modified = true;
		}
	}

	/**
	 * Accepts true, T, 1, false, F and 0 after trimming, with the letters in any case. Example: "
	 * t " gives true; "yes" or "" gives the default.
	 */
	public boolean getBoolParam(String key, boolean defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value) || "T".equalsIgnoreCase(value) || "1".equals(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value) || "F".equalsIgnoreCase(value) || "0".equals(value)) {
			return false;
		}
		return defaultValue;
	}

	public void setBoolParam(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	/**
	 * Only whole integers parse. Example: " 7 " gives 7, while "7.5" or "abc" gives the default.
	 */
	public int getIntParam(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public synchronized boolean isModified() {
		return modified;
	}

	/**
	 * Example: the system file has BACKUP_COUNT=5 and the map has 5, so it is left out; with 8 it
	 * is written. A removed key is simply absent from the user file, so the system default comes
	 * back on the next refresh.
	 */
	public synchronized void saveDefaultConfig() {
		Properties defaults = new Properties();
		load(getSystemConfigFile(), defaults);
		Properties user = new Properties();
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if (!value.equals(defaults.getProperty(key))) {
				user.setProperty(key, value);
			}
		}
		// modified is cleared only when PropertyUtil reports a successful save.
		if (PropertyUtil.saveProperties(getUserConfigFile().getPath(), user)) {
			modified = false;
		}
	}
}
