/*
 * Upgrades a 17 cost-quota project to version 9.4 by reworking its QT cost-table policy
 * adjustments. From every existing QT adjustment it drops each YCJKF fee removal named 远程监控系统租赁费.
 * It also drops each fee-base removal of YCJKF from QTFY. If at least one fee-base removal was
 * dropped, one new QT adjustment holding both removals is appended. Its name lists four cost
 * tables for a 17 XM quota and two otherwise.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.CostTabPolicy;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAdjust;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyHandler;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyRemoveFee;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyRemoveFeeBase;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 文件版本更新
 * 
 */
public class FileV9_4Updater extends AbstractUpdater {

	private static final String VERSION = "9.4";

	/**
	 * 构造函数，构建版本更新器
	 */
	public FileV9_4Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		// Only a 17 cost quota that has a cost-table handler and at least one QT adjustment is
		// changed; any other project is left as is.
		if (!CostQuotaUtil.is17CostQuota(project)) {
			return;
		}
		PolicyExecutor executor = project.getExecutor();
		CostTabPolicyHandler costTabPolicyHandler = executor.getCostTabPolicyHandler();
		if (costTabPolicyHandler == null) {
			return;
		}
		List<CostTabPolicyAdjust> adjusts = costTabPolicyHandler.getAdjustsByCostTabType("QT");
		if (CollectionUtil.isEmpty(adjusts)) {
			return;
		}
		updateYCJKF(adjusts, project.is17XMCostQuota());
	}

	private void updateYCJKF(List<CostTabPolicyAdjust> adjusts, boolean is17XMCostQuota) {
		// found tracks only fee-base removals. Fee removals alone are deleted but trigger no new
		// adjustment.
		boolean found = false;
		for (CostTabPolicyAdjust adjust : adjusts) {
			List<CostTabPolicy> adjustItems = adjust.getAdjusts();
			if (CollectionUtil.isEmpty(adjustItems)) {
				continue;
			}
			// An explicit iterator is used so entries can be removed from the list while walking
			// it; removing through the list itself would fail the loop.
			Iterator<CostTabPolicy> iterator = adjustItems.iterator();
			while (iterator.hasNext()) {
				CostTabPolicy costTabPolicy = iterator.next();
				if (costTabPolicy instanceof CostTabPolicyRemoveFee) {
					CostTabPolicyRemoveFee removeFee = (CostTabPolicyRemoveFee) costTabPolicy;
					if ("YCJKF".equals(removeFee.getFeeCode())
							&& "远程监控系统租赁费".equals(removeFee.getName())) {
						iterator.remove();
					}
				}
				if (costTabPolicy instanceof CostTabPolicyRemoveFeeBase) {
					CostTabPolicyRemoveFeeBase rmFB = (CostTabPolicyRemoveFeeBase) costTabPolicy;
					// Both the fee code QTFY and the remove expression YCJKF must match; any other
					// fee-base removal is kept.
					if (!"QTFY".equals(rmFB.getFeeCode())) {
						continue;
					}
					if (!"YCJKF".equals(rmFB.getRemoveExpr())) {
						continue;
					}
					found = true;
					iterator.remove();
				}
			}
		}
		// The new adjustment is appended once, after all existing ones, however many matches were
		// removed.
		if (found) {
			adjusts.add(buildCostTabAdjust(is17XMCostQuota));
		}
	}

	/**
	 * The fee removal goes in first and the fee-base removal second. The name is a |-separated
	 * list of table names.
	 */
	private CostTabPolicyAdjust buildCostTabAdjust(boolean is17xmCostQuota) {
		CostTabPolicyAdjust policyAdjust = new CostTabPolicyAdjust();
		policyAdjust.setCostTabType("QT");
		if (is17xmCostQuota) {
			policyAdjust.setName("其他费用(结算)|其他费用(加固结算)|其他费用(结算含厦门价差)|其他费用(加固结算含厦门价差)");
		} else {
			policyAdjust.setName("其他费用(结算)|其他费用(加固结算)");
		}
		List<CostTabPolicy> adjusts = policyAdjust.getAdjusts();
		adjusts.add(buildRMF());
		adjusts.add(buildRMFB());
		return policyAdjust;
	}

	/**
	 * Rebuilds the same QTFY-minus-YCJKF fee-base removal that the scan deletes.
	 */
	private CostTabPolicy buildRMFB() {
		CostTabPolicyRemoveFeeBase removeFeeBase = new CostTabPolicyRemoveFeeBase();
		removeFeeBase.setFeeCode("QTFY");
		removeFeeBase.setRemoveExpr("YCJKF");
		return removeFeeBase;
	}

	/**
	 * Rebuilds the same YCJKF fee removal that the scan deletes.
	 */
	private CostTabPolicy buildRMF() {
		CostTabPolicyRemoveFee removeFee = new CostTabPolicyRemoveFee();
		removeFee.setFeeCode("YCJKF");
		removeFee.setName("远程监控系统租赁费");
		return removeFee;
	}
}
