/*
 * Updater for quotas where CostQuotaUtil.is16CostQuota holds, with compareVersion checked against
 * quota version "2.4". When run, it adds the "古建筑保护修复" specialty unit project through the
 * inherited addNewSpecUnitProject.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;

public class CostQuota16V2_4Updater extends AbstractCostQuotaUpdater 
{
	private static String COSTQUOTA_VERSION="2.4";
	/**
	 * Handed to the superclass constructor; "3.0" differs from the quota version used in
	 * compareVersion.
	 */
	private static String VERSION="3.0";
	
	public CostQuota16V2_4Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project)
	{
		addNewSpecUnitProject(project, "古建筑保护修复");
	}
	
	@Override
	public boolean rightCostQuota(Project project) {
		return CostQuotaUtil.is16CostQuota(project);
	}

	@Override
	public boolean compareVersion(String version) {
		return isVersionHigher(version, COSTQUOTA_VERSION);
	}
}
