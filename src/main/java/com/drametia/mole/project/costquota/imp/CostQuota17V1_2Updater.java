/*
 * Updater for projects where is17CostQuota holds, with compareVersion checked against quota
 * version "1.8". When run, it passes "企业管理费", "安全文明施工费" and "其他总价措施费" to the inherited
 * updateRuleByAdd.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;

public class CostQuota17V1_2Updater extends AbstractCostQuotaUpdater {
	private static String COSTQUOTA_VERSION="1.8";
	/**
	 * Handed to the superclass constructor; CostQuota17V1_3Updater passes the same "6.6".
	 */
	private static String VERSION="6.6";
	
	public CostQuota17V1_2Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project) {
		updateRuleByAdd(project, "企业管理费", "安全文明施工费", "其他总价措施费");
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
