/*
 * Keeps the project's list of MonFile entries, looked up by name, and treats the first file of
 * each kind as that kind's default. compactMonList rebuilds the list from the names that the
 * project and its unit projects use.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The month price files a project's material prices come from. */
public class MaterialPriceSrcs {

	private List<MonFile> monFileList = new ArrayList<MonFile>();

	public List<MonFile> getMonFileList() {
		if (monFileList == null) {
			monFileList = new ArrayList<MonFile>();
		}
		return monFileList;
	}

	public MonFile getMonFile(String name) {
		for (MonFile monFile : getMonFileList()) {
			// A null name never matches, so it always gives null.
			if (name != null && name.equals(monFile.getName())) {
				return monFile;
			}
		}
		return null;
	}

	/** Adds the file unless it is there already. */
	public MonFile addMonFile(String name, boolean jxtb) {
		// An existing entry is returned as it is, even when its kind differs from jxtb.
		MonFile monFile = getMonFile(name);
		if (monFile == null) {
			monFile = new MonFile(name, jxtb);
			getMonFileList().add(monFile);
		}
		return monFile;
	}

	/** The name of the file an old month price code stands for; null when the code is unknown. */
	public String switchOldMonCodeToName(String code) {
		if (code == null) {
			return null;
		}
		for (MonFile monFile : getMonFileList()) {
			if (code.equals(monFile.getCode()) || code.equals(monFile.getName())) {
				return monFile.getName();
			}
		}
		return null;
	}

	/** The first comprehensive price file. */
	public String getDefaultMonCode() {
		for (MonFile monFile : getMonFileList()) {
			if (!monFile.isJxtb()) {
				return monFile.getName();
			}
		}
		return null;
	}

	/** The first machine-shift price file. */
	public String getDefaultJxtbCode() {
		for (MonFile monFile : getMonFileList()) {
			if (monFile.isJxtb()) {
				return monFile.getName();
			}
		}
		return null;
	}

	/** Keeps the files the project and its unit projects use, adding those not yet listed, in the order they are used. */
	public void compactMonList(Project project) {
		// The project's names come first, then each unit's new names in turn; the sets drop
		// repeats but keep order, e.g. project [A] and unit [B, A] give A, B.
		Set<String> mons = new LinkedHashSet<String>(project.getMonList());
		Set<String> jxtbs = new LinkedHashSet<String>(project.getJxtbList());
		for (UnitProject unit : project.getChildrenByClass(UnitProject.class)) {
			mons.addAll(unit.getMonList());
			jxtbs.addAll(unit.getJxtbList());
		}
		List<MonFile> result = new ArrayList<MonFile>();
		for (String name : mons) {
			MonFile monFile = getMonFile(name);
			// Names not yet listed become comprehensive entries.
			result.add(monFile != null ? monFile : new MonFile(name, false));
		}
		for (String name : jxtbs) {
			MonFile monFile = getMonFile(name);
			if (monFile == null) {
				monFile = new MonFile(name, true);
			}
			// MonFile keeps Object's equals, so this test is by identity: a known name in both
			// lists is added once, while an unknown one gets two new entries.
			if (!result.contains(monFile)) {
				result.add(monFile);
			}
		}
		// Entries that no node uses are dropped here.
		monFileList = result;
	}
}
