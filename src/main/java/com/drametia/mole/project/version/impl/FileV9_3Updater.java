/*
 * Upgrades a 17 cost-quota project to version 9.3 in two passes over the project's own objects.
 * The first pass reworks the AQWMSGF rule in the policy executor's fee-rate backups. The rule of
 * the "StepCost_装配式建筑" backup loses its branches and gets a single ELSE rule assigned from itself.
 * Copies of two named branches taken from the "StepCost_土建" backup's rule are then placed in front
 * of its items. The second pass rewrites the 单位工程子类别 condition of each 装配式建筑 unit project.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.FeeRateBackup;
import com.drametia.atom.cost.business.project.policy.FeeRateTypeHandler;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 文件版本更新
 */
public class FileV9_3Updater extends AbstractUpdater {

	private static final String VERSION = "9.3";
	/**
	 * 构造函数，构建版本更新器
	 */
	public FileV9_3Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		// A null project, or one that is not a 17 cost quota, is returned unchanged, so neither
		// pass runs.
		if(project == null || !CostQuotaUtil.is17CostQuota(project)) {
			return;
		}
		updateAQWMSGFPolicy(project);

		updateUnitProjectCond(project);
	}

	private void updateAQWMSGFPolicy(Project project) {
		PolicyExecutor executor = project.getExecutor();
		updatePolicy(project, executor);
	}
	
	private void updatePolicy(Project project, PolicyExecutor executor) {
		FeeRateTypeHandler feeRateTypeHandle = executor.getFeeRateTypeHandle();
		List<FeeRateBackup> backups = feeRateTypeHandle.getBackups();
		// Without backups the policy is left alone. The same rebuild runs once over the old rule
		// maps and once over the new ones, so both views are rewritten alike.
		if(backups != null) {
			rebuildAjustData(backups, true);
			rebuildAjustData(backups, false);
		}
	}

	private void rebuildAjustData(List<FeeRateBackup> backups, boolean isOld) {
		String ruleCode = "AQWMSGF";
		String zpsType = "StepCost_"+"装配式建筑";
		String tjType = "StepCost_"+"土建";
		Rule zpsRule = null;
		List<Rule> newRule = new ArrayList<>();
		// If several 装配式建筑 backups hold AQWMSGF, the last one wins. Every 土建 backup that holds it
		// adds its branches.
		for (FeeRateBackup backup : backups) {
			Map<String, Rule> ruleMap = backup.getNewRuleMap();
			if(isOld) {
				ruleMap = backup.getOldRuleMap();
			}
			// A backup whose chosen map lacks AQWMSGF contributes nothing, whatever its type.
			if(!ruleMap.containsKey(ruleCode)) {
				continue;
			}
			if(StringUtil.sameStr(zpsType, backup.getType())) {
				zpsRule = ruleMap.get(ruleCode);
			}
			if(StringUtil.sameStr(tjType, backup.getType())) {
				String code = "单位工程子类别";
				String name = "桩基础工程";
				Rule tjRule = ruleMap.get(ruleCode);
				// Only the 桩基础工程 and 室外总体工程 branches under condition code 单位工程子类别 are taken; a
				// missing branch adds nothing.
				assignRule(newRule, tjRule, code, name);
				name = "室外总体工程";
				assignRule(newRule, tjRule, code, name);
			}
		}
		// With no 装配式建筑 rule there is nothing to rebuild, and any collected 土建 branches are
		// discarded.
		if(zpsRule == null) {
			return;
		}
		// The ELSE rule is assigned from the rule before clearBranch runs, so it is filled before
		// the branches are cleared. It then becomes the rule's only branch.
		Rule elseRule = new Rule("", "");
		elseRule.assign(zpsRule);
		elseRule.setName("ELSE");
		String code = "单位工程子类别";
		elseRule.setCode(code);
		zpsRule.clearBranch();
		zpsRule.addBranch(elseRule);
		if(CollectionUtil.isEmpty(newRule)) {
			return;
		}
		// Each copy goes in at index 0, so the collected order is reversed. For collected [桩基础工程,
		// 室外总体工程], the items start 室外总体工程, 桩基础工程, then the original items.
		for (Rule rule : newRule) {
			zpsRule.getItems().add(0, rule);
		}
	}

	/**
	 * Appends a new Rule assigned from the found branch rather than the branch object itself.
	 */
	private void assignRule(List<Rule> newRule, Rule tjRule, String code, String name) {
		Rule zjcBranch = tjRule.getBranch(code, name);
		if(zjcBranch != null) {
			Rule rule = new Rule("", "");
			rule.assign(zjcBranch);
			newRule.add(rule);
		}
	}

	private void updateUnitProjectCond(Project project) {
		List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitprojects)) {
			return;
		}
		for (UnitProject unitProject : unitprojects) {
			String type = unitProject.getUnitProjectType();
			// Only unit projects whose type matches 装配式建筑 are touched.
			if(!StringUtil.sameStr("装配式建筑", type)) {
				continue;
			}
			updateCond(unitProject.getCondSet());
		}
	}

	private void updateCond(CondSet condSet) {
		String condName = "单位工程子类别";
		Cond cond = condSet.getCond(condName);
		if(cond == null) {
			return;
		}
		// Only the value 无 is replaced. Any other value is kept, and a missing condition leaves
		// the set alone.
		if(StringUtil.sameStr("无", cond.getValue())) {
			cond.setValue("装配式建筑工程");
		}
	}
}
