/*
 * Holds the version new files are saved in and, as shared mutable state, the version of the file
 * last opened. It compares dotted versions numerically to decide which files can be read.
 */
package com.drametia.mole.projectfile.constant;

/** Project-file versions: the newest this program writes and reads, and that of the file being opened. */
public class ProjectFileConstant {
	/** The version every project is saved in. */
	public static final String SAVE_PROJECT_VERSION = "9.10";

	/** The version read from the header of the project file being opened. */
	public static String CUR_PROJECT_VERSINO = "";

	/** Whether this program reads the file version: no newer than the version it saves. */
	public static boolean isSupportFileVer(String ver) {
		// Equal versions are supported. For example, "9.9" compares as -1 and is read, while
		// "9.11" compares as 1 and is not.
		return compareVersion(ver, SAVE_PROJECT_VERSION) <= 0;
	}

	/** Compares versions part by part as numbers ("9.9" before "9.10"); an empty version is oldest. */
	public static int compareVersion(String ver1, String ver2) {
		String[] parts1 = ver1 == null || ver1.trim().length() == 0 ? new String[0] : ver1.trim().split("\\.");
		String[] parts2 = ver2 == null || ver2.trim().length() == 0 ? new String[0] : ver2.trim().split("\\.");
		// Missing parts count as 0, so "9.10" equals "9.10.0".
		int length = Math.max(parts1.length, parts2.length);
		for (int i = 0; i < length; i++) {
			int value1 = i < parts1.length ? toInt(parts1[i]) : 0;
			int value2 = i < parts2.length ? toInt(parts2[i]) : 0;
			if (value1 != value2) {
				return value1 < value2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static int toInt(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			// A part that is not a number ranks above every number, so a version such as "9.x"
			// compares as newer and is not supported.
			return Integer.MAX_VALUE;
		}
	}
}
