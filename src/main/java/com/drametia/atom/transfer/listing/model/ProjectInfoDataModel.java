/*
 * Bean pairing a numeric project id, which is 0 until set, with the project name; it has no
 * equality logic, so records with identical ids stay distinct objects.
 */
package com.drametia.atom.transfer.listing.model;

/** Project entry returned by the Expand server's project query. */
public class ProjectInfoDataModel {
	private long projectId;
	private String projectName;

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

}
