/*
 * Parses "main.sub" version strings and decides whether a project needs this updater by comparing
 * the project's version with the one passed to the constructor; subclasses supply the update
 * itself.
 */
package com.drametia.mole.project.version.inf;

import com.drametia.atom.cost.business.project.Project;

public abstract class AbstractUpdater implements IProjectUpdater {
	
	private static final String VERSION_STYLE="\\d+\\.\\d+";
	
	/**
	 * 可更新的主版本
	 */
	private int mainVersion;
	/**
	 * 可更新的子版本
	 */
	private int subVersion;
	
	/**
	 * Returns {main, sub}, e.g. "1.3" gives {1, 3}; null or any other shape gives {0, 0}, and a
	 * part too large for int throws NumberFormatException.
	 */
	protected int[] getVersions(String version){
		int[] versions=new int[2];
		if (version!=null&&version.matches(VERSION_STYLE)) {
			String[] verStrs=version.split("\\.");
			versions[0]=Integer.valueOf(verStrs[0]);
			versions[1]=Integer.valueOf(verStrs[1]);
		}
		return versions;
	}
	
	/**
	 * True only when the project's version is lower: against 1.3, "1.2" and "0.9" need it, "1.3"
	 * and "2.0" do not; an unparsable version counts as 0.0.
	 */
	@Override
	public boolean needsUpdate(Project project, String version) {
		int[] versions=getVersions(version);
		int prjMainVerion=versions[0];
		int prjSubVersion=versions[1];
		int currentMainVersion=getMainVersion();
		if (prjMainVerion<currentMainVersion) {
			return true;
		}else if (prjMainVerion>currentMainVersion) {
			return false;
		}else if (prjSubVersion<getSubVersion()) {
			return true;
		}
		return false;
	}
	
	
	public AbstractUpdater(String version) {
		int[] versions=getVersions(version);
		this.mainVersion = versions[0];
		this.subVersion = versions[1];
	}


	public int getMainVersion() {
		return mainVersion;
	}
	

	public int getSubVersion() {
		return subVersion;
	}

}
