/*
 * Rewrites the project's reverseRate parameter from a boolean into a string flag under the same
 * key, as the step handed to the base updater for version 1.15.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileReverseRateUpdater extends AbstractUpdater {

	private static final String VERSION = "1.15";

	public FileReverseRateUpdater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		IProjectParam prjParam = project.getProjectParam();
		boolean isReverseRate = prjParam.getBoolParam("reverseRate");
		// A true value becomes RevYes and anything else becomes RevNo.
		prjParam.setStringParam("reverseRate", isReverseRate ? "RevYes" : "RevNo");
	}
}
