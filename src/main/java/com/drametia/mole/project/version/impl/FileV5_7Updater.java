/*
 * Upgrades a project to file version 5.7 only by calling summaryQuotaCnt on it. A null project is
 * left unchanged.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV5_7Updater extends AbstractUpdater {
	private static final String VERSION = "5.7";

	public FileV5_7Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		if (project == null)
			return;

		project.summaryQuotaCnt();
	}

}
