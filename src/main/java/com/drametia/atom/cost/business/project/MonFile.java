/*
 * Describes one month price file by name and kind. The kind picks the file extension.
 * reCheckMonFileExist looks for the file in the system month price folder and caches the answer in
 * fileExist.
 */
package com.drametia.atom.cost.business.project;

import java.io.File;

import com.drametia.atom.systemparam.SystemPathInfo;

/** A month price file (信息价) a project uses: comprehensive prices (.zhj) or machine-shift prices (.tbj). */
public class MonFile {

	public static final String ZHJ_EXT = ".zhj";

	public static final String TBJ_EXT = ".tbj";

	private String code;

	private String name;

	private boolean jxtb;

	private boolean useable = true;

	/**
	 * Transient, so it is not saved with the project; it stays false until reCheckMonFileExist or
	 * setFileExist runs.
	 */
	private transient boolean fileExist;

	public MonFile() {
	}

	public MonFile(String name, boolean jxtb) {
		this.name = name;
		// The code starts equal to the name.
		this.code = name;
		this.jxtb = jxtb;
	}

	/** The code materials refer to the file by (old projects used short codes, now the name). */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isJxtb() {
		return jxtb;
	}

	public void setJxtb(boolean jxtb) {
		this.jxtb = jxtb;
	}

	public boolean isUseable() {
		return useable;
	}

	public void setUseable(boolean useable) {
		this.useable = useable;
	}

	public boolean isFileExist() {
		return fileExist;
	}

	public void setFileExist(boolean fileExist) {
		this.fileExist = fileExist;
	}

	/** The file name in the month price folder. */
	public String getMonFileName() {
		// E.g. name A gives A.tbj with jxtb and A.zhj without it.
		return name + (jxtb ? TBJ_EXT : ZHJ_EXT);
	}

	/** Looks in the month price folder again; true when the file is there. */
	public boolean reCheckMonFileExist() {
		// A null name gives false without touching the disk, and a directory of that name also
		// counts as absent.
		fileExist = name != null && new File(SystemPathInfo.getMonthFilePath(), getMonFileName()).isFile();
		return fileExist;
	}
}
