/*
 * Migrates a project to version 5.2 in three independent steps. It mirrors the JXFHJ and JJFHJ
 * totals through the cost item tree and numbers materials by their position. When
 * CostQuotaUtil.is16CostQuota holds, it also adds a 室外总体工程 branch to the 安全文明施工费 rule when that
 * branch is absent.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class FileV5_2Updater extends AbstractUpdater {
	private static final String VERSION = "5.2";
	
	public FileV5_2Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		synJXFHJAndJJFHJ(project);
		updateMaterialCreateIndex(project);
		updateRateRule(project);
	}
	
	//16定额：安全文明施工费缺少室外总体工程分支时补上
	private void updateRateRule(Project project) {
		if(!CostQuotaUtil.is16CostQuota(project)) return;
		
		RuleList ruleList = getAZCSRuleList(project);
		if(ruleList == null) return;
		
		Rule rule = ruleList.findRule("安全文明施工费");
		if(rule == null) return;
		
		// An existing branch keeps its current value; only an absent one is created, with value
		// and default both 0.49.
		Rule branch = rule.getBranch("单位工程子类别", "室外总体工程");
		if(branch == null) {
			Rule subRule = rule.addBranch("单位工程子类别", "室外总体工程");
			subRule.setDefValue("0.49");
			subRule.setValue("0.49");
		}
	}
	
	/**
	 * Looks for the "StepCost" list among the project's rate rules for type 安装, and returns null
	 * when that type has none.
	 */
	private RuleList getAZCSRuleList(Project project) {
		List<RuleList> rateRules = project.getRateRules("安装");
		if(CollectionUtil.isEmpty(rateRules)) return null;
		return RuleUtil.getRuleListByName(rateRules, "StepCost");
	}
	
	private void updateMaterialCreateIndex(Project project) {
		MaterialList materialList = project.getMaterialList();
		// The create count is set to the child count. Each Material's index is its position among
		// all children, so non-material children still take a slot.
		materialList.setCreateCount(materialList.subSize());
		List<BaseItem> children = materialList.getChildren();
		if(CollectionUtil.isEmpty(children)) return;
		
		for(int i = 0; i < children.size(); i++) {
			BaseItem baseItem = children.get(i);
			if(baseItem instanceof Material) {
				Material mate = (Material)baseItem;
				mate.setCreateIndex(i);
			}
		}
	}

	/**
	 * Whichever of JXFHJ and JJFHJ exists is copied to the other, with JXFHJ winning when both
	 * exist; when neither exists nothing changes. Content items and everything below them are
	 * skipped.
	 */
	private void synJXFHJAndJJFHJ(CostItem cItem) {
		if(cItem == null) return;
		if(cItem instanceof Content) return;
		// A quota syncs both its price and result sets and ends the recursion there; its result
		// values are read through ValueSetUtil.
		if(cItem instanceof Quota) {
			Quota quota = (Quota)cItem;
			ValueSet priceValueSet = quota.getPriceValueSet();
			ValueSet resultValueSet = quota.getResultValueSet();

			Double jxfHJ = priceValueSet.getValue("JXFHJ");
			if(jxfHJ == null) {
				jxfHJ = priceValueSet.getValue("JJFHJ");
				if(jxfHJ != null) {
					priceValueSet.setValue("JXFHJ", jxfHJ);
					resultValueSet.setValue("JXFHJ", ValueSetUtil.getValue("JJFHJ", resultValueSet));
				}
			}
			else {
				priceValueSet.setValue("JJFHJ", jxfHJ);
				resultValueSet.setValue("JJFHJ", ValueSetUtil.getValue("JXFHJ", resultValueSet));
			}
			return;
		}

		//判断自身，检查ValueSet的值
		ValueSet resultValueSet = cItem.getResultValueSet();
		Double jxfHJ = resultValueSet.getValue("JXFHJ");
		if(jxfHJ == null) {
			jxfHJ = resultValueSet.getValue("JJFHJ");
			if(jxfHJ != null) {
				resultValueSet.setValue("JXFHJ", jxfHJ);
			}
		}
		else {
			resultValueSet.setValue("JJFHJ", jxfHJ);
		}

		if(!cItem.hasChildren()) return;

		//递归判断子项
		for(BaseItem item : cItem.getChildren()) {
			// Children that are not cost items are skipped.
			if(!(item instanceof CostItem)) continue;
			synJXFHJAndJJFHJ((CostItem)item);
		}
	}
}
