/*
 * Builds every program path by joining folder names onto the workbench path from PlatFormUtil.
 * Folders are computed on each call, so they follow that path. Most getters pass through folder()
 * to end with a separator, while those returning files or bare names such as "Report" or
 * "GridScheme" do not.
 */
package com.drametia.atom.systemparam;

import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.file.Files;

/** The program's folders and files, all derived from the install (workbench) directory. Folder paths end with a separator unless noted. */
public class SystemPathInfo {

	/**
	 * Has no trailing separator, unlike most paths here.
	 */
	public static final String USER_HOME_DIR = new File(System.getProperty("user.home"), "drametia").getPath();

	/**
	 * Computed once when the class loads: true when the workbench folder is not writable. None of
	 * the getters in this class consult it.
	 */
	public static boolean moveToUserHome = !Files.isWritable(new File(PlatFormUtil.getWorkBenchPath()).toPath());

	/**
	 * Never null, since setImportPath maps null to "".
	 */
	private static String importPath = "";

	/**
	 * Adds a separator only when missing, so for example "C:\app" and "C:\app\" both give
	 * "C:\app\" on Windows.
	 */
	private static String folder(String path) {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static String getWorkBenchPath() {
		return folder(PlatFormUtil.getWorkBenchPath());
	}

	/**
	 * Always the same as getWorkBenchPath; SystemData is resolved through it.
	 */
	public static String getAreaWorkBenchPath() {
		return getWorkBenchPath();
	}

	public static String getSystemDataFilePath() {
		return folder(getAreaWorkBenchPath() + "SystemData");
	}

	public static String getUserDataFilePath() {
		return folder(getWorkBenchPath() + "UserData");
	}

	public static String getMonthFilePath() {
		return folder(getWorkBenchPath() + "MonFile");
	}

	/**
	 * No trailing separator: the result is the SystemData folder followed by "Report".
	 */
	public static String getReportFilePath() {
		return getSystemDataFilePath() + "Report";
	}

	public static String getSystemTmpFilePath() {
		return folder(getWorkBenchPath() + "Temp");
	}

	public static String getDefaultWorkCatalog() {
		return folder(getWorkBenchPath() + "工程文件");
	}

	public static String getDefaultWorkBackupPath() {
		return folder(getWorkBenchPath() + "Backup");
	}

	public static String getPigonholePath() {
		return folder(getWorkBenchPath() + "Pigonhole");
	}

	public static String getImportPath() {
		return importPath;
	}

	public static void setImportPath(String path) {
		importPath = path == null ? "" : path;
	}

	/**
	 * No trailing separator. getCostQuotaFolder adds one before the quota name, then another after
	 * it.
	 */
	public static String getCostQuatoFilePath() {
		return getSystemDataFilePath() + "CostQuota";
	}

	/**
	 * Example: for a quota named Q the folder is SystemData, then CostQuota, then Q, ending with a
	 * separator, which the file getters below rely on when they append a file name.
	 */
	private static String getCostQuotaFolder(String costQuotaName) {
		return folder(getCostQuatoFilePath() + File.separator + costQuotaName);
	}

	public static String getPrecisionSettingFilePath(String costQuotaName) {
		return getCostQuotaFolder(costQuotaName) + "PrecisionSetting.xml";
	}

	public static String getUnitPreSettingFilePath(String costQuotaName) {
		return getCostQuotaFolder(costQuotaName) + "UnitPrecisionSetting.xml";
	}

	/**
	 * The quota's own folder, with a trailing separator.
	 */
	public static String getSurveyFilePath(String costQuotaName) {
		return getCostQuotaFolder(costQuotaName);
	}

	public static String getPolicyFilePath(String costQuotaName) {
		return folder(getCostQuotaFolder(costQuotaName) + "Policy");
	}

	public static String getDescriptionFilePath() {
		return folder(getSystemDataFilePath() + "Description");
	}

	public static String getUserDescriptionFilePath() {
		return folder(getUserDataFilePath() + "Description");
	}

	public static String getImportXlsFilePath() {
		return folder(getSystemDataFilePath() + "ImportExcel");
	}

	public static String getImportEQDfolder() {
		return folder(getSystemDataFilePath() + "ImportEQD");
	}

	/**
	 * These scheme, config and PriceFix paths carry no trailing separator, so callers must add one
	 * before appending a file name.
	 */
	public static String getSystemGridSchemePath() {
		return getSystemDataFilePath() + "GridScheme";
	}

	public static String getUserGridSchemePath() {
		return getUserDataFilePath() + "GridScheme";
	}

	public static String getServerConfigPath() {
		return getUserDataFilePath() + "Config";
	}

	public static String getUserPriceFixFilePath() {
		return getUserDataFilePath() + "PriceFix";
	}

	public static String getQuotaReplaceSchemeFolder() {
		return folder(getSystemDataFilePath() + "QuotaReplace");
	}

	public static String getUserQuotaReplaceSchemeFolder() {
		return folder(getUserDataFilePath() + "QuotaReplace");
	}

	public static String getManualCGJXPath() {
		return getUserDataFilePath() + "ManualCGJX.xml";
	}

	public static String getSumPrjSurveyPath() {
		return folder(getSystemDataFilePath() + "SumProject");
	}

	public static String getSumPrjReportPath() {
		// The SumProject folder followed by "Report", with no trailing separator.
		return getSumPrjSurveyPath() + "Report";
	}

	/**
	 * Returned as a File under the temp folder, unlike the string getters above.
	 */
	public static File getAttachmentFolder() {
		return new File(getSystemTmpFilePath(), "Attachment");
	}
}
