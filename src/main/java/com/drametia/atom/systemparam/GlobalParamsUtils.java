/*
 * Gives each shared option a fixed key and default on top of GlobalParams. Every call reads the
 * current merged options, so changes made through GlobalParams show up at once without a restart.
 */
package com.drametia.atom.systemparam;

import com.drametia.support.tools.StringUtil;

/** Typed reads (with their defaults) of the options that several modules share. */
public class GlobalParamsUtils {

	public static boolean isOnlyPutQuotas() {
		return GlobalParams.getParams().getBoolParam("ONLY_PUT_QUOTAS", false);
	}

	public static boolean isContainProjectName() {
		return GlobalParams.getParams().getBoolParam("REPORT_CONTAIN_PROJECT_NAME", false);
	}

	public static boolean isSingle() {
		return GlobalParams.getParams().getBoolParam("REPORT_SINGLE_MODE", false);
	}

	/**
	 * The default applies only when the key is absent; an empty value is returned as it is.
	 */
	public static String getListingFeatureType() {
		return GlobalParams.getParams().getProperty("LISTING_FEATURE_TYPE", "MULTI");
	}

	public static String getXMLDefCostType() {
		return GlobalParams.getParams().getProperty("XML_DEF_COST_TYPE");
	}

	/**
	 * Sets the value and saves the user file at once; a null cost type removes the key before
	 * saving.
	 */
	public static void saveXMLDefCostType(String costType) {
		GlobalParams params = GlobalParams.getParams();
		params.setProperty("XML_DEF_COST_TYPE", costType);
		params.saveDefaultConfig();
	}

	/**
	 * Backup and auto-save default to on; a value that is neither a true nor a false form also
	 * falls back to on.
	 */
	public static boolean isBackupFunctionStart() {
		return GlobalParams.getParams().getBoolParam("BACKUP_START", true);
	}

	/**
	 * Any value that is not a whole integer falls back to the default shown here, as with the
	 * other int options.
	 */
	public static int getBackupType() {
		return GlobalParams.getParams().getIntParam("BACKUP_TYPE", 1);
	}

	/**
	 * An empty value is turned into null, so callers only have to test for null.
	 */
	public static String getUserBackupPath() {
		String path = GlobalParams.getParams().getProperty("BACKUP_USER_PATH");
		return StringUtil.isEmpty(path) ? null : path;
	}

	public static int getBackupCount() {
		return GlobalParams.getParams().getIntParam("BACKUP_COUNT", 5);
	}

	public static boolean isHistoryBackup() {
		return GlobalParams.getParams().getBoolParam("BACKUP_HISTORY", false);
	}

	public static int getMaxOpenPrjCount() {
		return GlobalParams.getParams().getIntParam("MAX_OPEN_PRJ_COUNT", 10);
	}

	public static boolean isStartAutoSaveFunction() {
		return GlobalParams.getParams().getBoolParam("AUTO_SAVE_START", true);
	}

	public static int getAutoSaveIntervalMinute() {
		return GlobalParams.getParams().getIntParam("AUTO_SAVE_INTERVAL", 10);
	}

	public static int getRedoSteps() {
		return GlobalParams.getParams().getIntParam("REDO_STEPS", 20);
	}
}
