/*
 * Updater for quotas where CostQuotaUtil.is16CostQuota holds, with compareVersion checked against
 * quota version "2.6". When run, it passes the "企业管理费", "其他总价措施项目" and "其他总价措施费" rule names to the
 * inherited updateRuleByAdd.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;

public class CostQuota16V2_6Updater extends AbstractCostQuotaUpdater {
	private static String COSTQUOTA_VERSION="2.6";
	/**
	 * Handed to the superclass constructor, apart from the "2.6" quota version used by
	 * compareVersion.
	 */
	private static String VERSION="5.0";
	
	public CostQuota16V2_6Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project) {
		updateRuleByAdd(project, "企业管理费", "其他总价措施项目", "其他总价措施费");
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
