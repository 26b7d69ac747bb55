/*
 * For 17-quota projects, rewrites the calculation-base expressions in backed-up policy cost tables
 * so that deducted YGSBF terms are scaled by 1.11. Control runs updateProject, dealCostTabBackup,
 * dealSysCostTab, dealCostTabPolicy, then dealCalcCostItem. Each step returns early on a null or
 * empty input. Only the backup adjusts fetched by getBackupAjustByType are read and changed here.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.CostTabAdjustHandler;
import com.drametia.atom.cost.business.project.policy.IPolicyTypeHandle;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.SysCostTabPolicyAdjust;
import com.drametia.atom.cost.business.project.policy.SysCostTabPolicyHandler;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

/***
 * 6.5版更新：对17版项目，修正政策文件备份费用表中计算基础表达式的YGSBF项，乘以1.11
 *
 */
public class FileV6_5Updater extends AbstractUpdater {
	private static final String VERSION = "6.5";

	public FileV6_5Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		if (project == null)
			return;
		// Projects that are not on the 17 cost quota are left unchanged.
		if (!project.is17CostQuota()) {
			return;
		}
		PolicyExecutor executor = project.getExecutor();
		if (executor == null) {
			return;
		}
		dealCostTabBackup(project, executor);
	}

	/**
	 * The Tuples iterator yields untyped elements, so each one is cast back to a tuple.
	 */
	@SuppressWarnings("unchecked")
	private void dealCostTabBackup(Project project, PolicyExecutor executor) {
		CostTabAdjustHandler costTabAdjustHandler = executor.getCostTabAdjustHandler();
		if (costTabAdjustHandler == null) {
			return;
		}
		Tuples<String, IPolicyTypeHandle> policyHandles = costTabAdjustHandler.getPolicyHandles();
		if (policyHandles == null || policyHandles.isEmpty()) {
			return;
		}
		// Every handler tuple is visited in the iterator's order, and the string key on the left
		// is not used.
		for (Iterator<?> iterator = policyHandles.iterator(); iterator.hasNext();) {
			Tuple<String, IPolicyTypeHandle> tuple = (Tuple<String, IPolicyTypeHandle>) iterator.next();
			IPolicyTypeHandle right = tuple.right();
			// Only system cost-table handlers are rewritten. Other handler types are left alone.
			if (right instanceof SysCostTabPolicyHandler) {
				SysCostTabPolicyHandler sysCostPolicyHandle = (SysCostTabPolicyHandler) right;
				dealSysCostTab(sysCostPolicyHandle);
			}
		}

	}

	private void dealSysCostTab(SysCostTabPolicyHandler sysCostPolicyHandle) {
		if (sysCostPolicyHandle == null) {
			return;
		}
		// 依次处理StepCost、ZLJE、QT三类备份调整
		SysCostTabPolicyAdjust policyAdjust = sysCostPolicyHandle.getBackupAjustByType("StepCost");
		// A type with no backup adjust comes back as null, and dealCostTabPolicy ignores it. The
		// other two types are still processed.
		dealCostTabPolicy(policyAdjust);

		policyAdjust = sysCostPolicyHandle.getBackupAjustByType("ZLJE");
		dealCostTabPolicy(policyAdjust);

		policyAdjust = sysCostPolicyHandle.getBackupAjustByType("QT");
		dealCostTabPolicy(policyAdjust);

	}

	private void dealCostTabPolicy(SysCostTabPolicyAdjust policyAdjust) {
		if (policyAdjust == null) {
			return;
		}
		List<CostTab> costTabs = policyAdjust.getCostTabs();
		if (CollectionUtil.isEmpty(costTabs)) {
			return;
		}
		// Each table in the adjust is handled, so a backup adjust holding several cloned tables
		// has all of them rewritten.
		for (CostTab costTab : costTabs) {
			// Only CalcCostItem children of each backed-up table are changed.
			List<CalcCostItem> children = costTab.getChildrenByClass(CalcCostItem.class);
			dealCalcCostItem(children);
		}

	}

	private void dealCalcCostItem(List<CalcCostItem> children) {
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		for (CalcCostItem calcCostItem : children) {
			String baseExpr = calcCostItem.getBaseExpression();
			// A -FX.YGSBF term followed by "+" or at the very end is multiplied. Example:
			// "A-FX.YGSBF+B" becomes "A-FX.YGSBF*1.11+B".
			baseExpr = baseExpr.replace("-FX.YGSBF+", "-FX.YGSBF*1.11+");
			// The end check is needed because the replace above only matches the term when a "+"
			// follows it. A term followed by anything else, as in "A-FX.YGSBF-B", is left as it
			// is.
			if (baseExpr.endsWith("-FX.YGSBF")) {
				baseExpr = baseExpr + "*1.11";
			}
			// This pattern still matches once rewritten, so running the step again multiplies the
			// CS term by 1.11 again.
			baseExpr = baseExpr.replace("-CS.YGSBF", "-CS.YGSBF*1.11");

			// The expression is always written back, including when no pattern matched and the
			// string is unchanged.
			calcCostItem.setBaseExpression(baseExpr);

		}

	}

}
