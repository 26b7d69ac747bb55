/*
 * Updater for projects where is17CostQuota holds, with compareVersion checked against quota
 * version "1.1". When run, it adds the "抗震加固" specialty unit project through the inherited
 * addNewSpecUnitProject.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;

public class CostQuota17V1_1Updater extends AbstractCostQuotaUpdater{
	private static String COSTQUOTA_VERSION="1.1";
	/**
	 * Handed to the superclass constructor; "6.0" differs from the "1.1" quota version.
	 */
	private static String VERSION="6.0";
	
	public CostQuota17V1_1Updater() {
		super(VERSION);
	}

	//增加抗震加固专业单位工程
	@Override
	public void updateCostQuota(Project project) {
		addNewSpecUnitProject(project, "抗震加固");
	}

	@Override
	public boolean rightCostQuota(Project project) {
		return project.is17CostQuota();
	}

	@Override
	public boolean compareVersion(String version) {
		return isVersionHigher(version, COSTQUOTA_VERSION);
	}
}
