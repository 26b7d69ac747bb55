/*
 * Updater for projects where is17CostQuota holds and is17XMCostQuota does not, with compareVersion
 * checked against quota version "1.9". When run, it adds the "风险费" rule through the inherited
 * addRule.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;

public class CostQuota17V1_3Updater extends AbstractCostQuotaUpdater{
	private static String COSTQUOTA_VERSION="1.9";
	private static String VERSION="6.6";
	
	public CostQuota17V1_3Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project) {
		addRule(project, "风险费");
	}

	@Override
	public boolean rightCostQuota(Project project) {
		// Both conditions are needed; a project for which is17XMCostQuota holds is refused even
		// when is17CostQuota holds.
		if(project.is17CostQuota() && !project.is17XMCostQuota()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean compareVersion(String version) {
		return isVersionHigher(version, COSTQUOTA_VERSION);
	}

}
