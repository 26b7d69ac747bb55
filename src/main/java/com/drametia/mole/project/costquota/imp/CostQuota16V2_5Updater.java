/*
 * Updater for quotas where CostQuotaUtil.is16CostQuota holds, with compareVersion checked against
 * quota version "2.5". When run, it passes the two labour insurance fee rule names to the
 * inherited updateRuleByAdd.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;

public class CostQuota16V2_5Updater extends AbstractCostQuotaUpdater 
{
	private static String COSTQUOTA_VERSION="2.5";
	/**
	 * Handed to the superclass constructor, apart from the "2.5" quota version used by
	 * compareVersion.
	 */
	private static String VERSION="4.0";
	
	public CostQuota16V2_5Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project)
	{
		updateRuleByAdd(project, "劳保费(企业核定类别)", "劳保费(招标规定)");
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
