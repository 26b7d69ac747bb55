/*
 * Describes one remembered project file by app type, display name, file name and directory, and
 * joins the directory and the name into one path for opening.
 */
package com.drametia.atom.cost.business.project;

import java.io.File;

/** One entry of the recently opened project files. */
public class RecentFileModel {

	private int appType;

	private String name;

	private String fileName;

	private String filePath;

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFullFilePath() {
		// Without a directory, the name alone is the path; with neither set, the path is "".
		if (filePath == null) {
			return fileName == null ? "" : fileName;
		}
		// E.g. "D:\work" and "a.dat" give "D:\work\a.dat" where the separator is a backslash; a
		// null name leaves a trailing separator.
		return filePath + File.separator + (fileName == null ? "" : fileName);
	}
}
