/*
 * Everything but the software id is fixed at construction. A null version or build becomes an
 * empty string, so the formatting methods never meet null.
 */
package com.drametia.atom.constants.application;

/** The installed program's version, build and software id. */
public class VersionInfo {

	private String version;

	private String build;

	private String subName;

	private String softwareID;

	public VersionInfo(String version, String build, String subName) {
		this.version = version == null ? "" : version;
		this.build = build == null ? "" : build;
		this.subName = subName;
	}

	public String getVersion() {
		return version;
	}

	public String getBuild() {
		return build;
	}

	/**
	 * Package-private, so only classes in this package can read the sub name.
	 */
	String getSubName() {
		return subName;
	}

	public String getSoftwareID() {
		return softwareID;
	}

	public void setSoftwareID(String softwareID) {
		this.softwareID = softwareID;
	}

	public String getSimpleVersion() {
		String[] parts = version.split("\\.");
		if (parts.length <= 3) {
			return version;
		}
		return parts[0] + "." + parts[1] + "." + parts[2];
	}

	public String getFullInfo() {
		StringBuilder sb = new StringBuilder("版本：V").append(version);
		// The build line is added only when a build is known.
		if (build.length() > 0) {
			sb.append("\n构建：").append(build);
		}
		return sb.toString();
	}
}
