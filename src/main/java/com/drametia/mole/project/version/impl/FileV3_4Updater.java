/*
 * Migrates a project file to format 3.4, acting only when CostQuotaUtil.isFJCostQuota accepts the
 * project. It inserts a condition that copies the value of an existing one. It renames certain
 * "GF" policy adjustments tied to an added fee and reapplies the handler if anything was renamed.
 * In the "QT" rule list of each unit project, and of each spec listing with its own condition set,
 * it clones the "LBF" rule as a new "LBFHDKLB" rule. Each step first checks whether its result
 * already exists, so a second run changes nothing.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.policy.CostTabPolicy;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAddFee;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAdjust;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyHandler;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * @功能 3.4版本工程文件更新类
 */
public class FileV3_4Updater extends AbstractUpdater {

	private static final String ZBGD = "劳保费类别(招标规定)";
	private static final String QYHDLB = "劳保费类别(企业核定类别)";
	/**
	 * Maps an adjustment name to the text appended to it; filled in the constructor and read only
	 * by updatePolicyHandler.
	 */
	private Map<String,String> keyMap = CollectionUtil.createMap();
	private static final String VERSION = "3.4";

	public FileV3_4Updater() {
		super(VERSION);
		keyMap.put("规费", "规费(含核定卡类别)");
		keyMap.put("甲供计入总价_规费", "甲供计入总价_规费(含核定卡类别)");
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		if(CostQuotaUtil.isFJCostQuota(project)) {
			updateProjectCondset(project);
			updatePolicyHandler(project);
			dealUnitNSpecRule(project);
		}
	}

	private void dealUnitNSpecRule(Project project) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)) {
			return;
		}
		
		for(UnitProject unitProject : unitProjects) {
			dealFeeHolder(unitProject);
			dealSpeclistingRule(unitProject);
		}
		
	}

	private void dealFeeHolder(IFeeHolder holder) {
		RuleList list = holder.getRuleList("QT");
		if(list == null || list.size() < 1) {
			return;
		}
		dealQTRule(list);
	}

	private void dealSpeclistingRule(UnitProject unitProject) {
		List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		for(SpecListing specListing : speclistings) {
			// Spec listings without their own condition set keep the unit project's rules and are
			// skipped.
			if(!specListing.hasOwnCondSet()) {
				continue;
			}
			dealFeeHolder(specListing);
		}
	}

	private void dealQTRule(RuleList list) {
		int index = list.indexOf("LBF");
		if(index < 0) {
			return;
		}
		Rule lbfRule = list.getItem(index);
		// An existing LBFHDKLB rule means this list was already migrated.
		if(list.indexOf("LBFHDKLB") > -1) {
			return;
		}
		Rule lbfHdlbRule = new Rule("","");
		// The copy takes its content from the LBF rule, then gets its own code and name, and each
		// of its direct child rules gets its code set to the new condition name.
		lbfHdlbRule.assign(lbfRule);
		lbfHdlbRule.setCode("LBFHDKLB");
		lbfHdlbRule.setName("劳保费(企业核定类别)");
		if(lbfHdlbRule.branchSize() > 0) {
			List<Rule> items = lbfHdlbRule.getItems();
			for(Rule rule : items) {
				rule.setCode(QYHDLB);
			}
		}

		// Inserted directly after the LBF rule, so the two stay adjacent in list order.
		list.getItems().add(index + 1, lbfHdlbRule);
	}

	private void updatePolicyHandler(Project project) {
		PolicyExecutor executor = project.getExecutor();
		CostTabPolicyHandler handler = executor.getCostTabPolicyHandler();
		if(handler == null) {
			return;
		}
		List<CostTabPolicyAdjust> adjusts = handler.getAdjustsByCostTabType("GF");
		if(CollectionUtil.isEmpty(adjusts)) {
			return;
		}

		boolean needsReapply = false;
		for(CostTabPolicyAdjust adjust : adjusts) {
			List<CostTabPolicy> policies = adjust.getAdjusts();
			if(CollectionUtil.isEmpty(policies)) {
				continue;
			}

			if(!isJGTJJJItem(policies)) {
				continue;
			}

			// Only the two exact names in keyMap are renamed: "规费" becomes "规费|规费(含核定卡类别)", and
			// since that result is not itself a key, a second run leaves it alone.
			String value = keyMap.get(adjust.getName());
			if(value == null) {
				continue;
			}

			needsReapply = true;
			adjust.setName(adjust.getName() + "|" + value);
		}
		
		// Reapplied once after the loop, and only when a name changed, so the cost quota picks up
		// the new names.
		if(needsReapply) {
			handler.applyToCostQuota(project, false);
		}
	}

	/**
	 * Returns true at the first CostTabPolicyAddFee named "价格调节基金"; other policy kinds are
	 * ignored.
	 */
	private boolean isJGTJJJItem(List<CostTabPolicy> policies) {
		boolean jgtjj = false;
		for(CostTabPolicy policy : policies) {
			if(!(policy instanceof CostTabPolicyAddFee)) {
				continue;
			}
			
			CostTabPolicyAddFee addFee = (CostTabPolicyAddFee)policy;
			if(StringUtil.sameStr("价格调节基金", addFee.getName())) {
				jgtjj = true;
				break;
			}
		}
		
		return jgtjj;
	}

	private void updateProjectCondset(Project project) {
		CondSet cs = project.getCondSet();
		int index = cs.indexOfName(ZBGD);
		if(index < 0) {
			return;
		}
		
		if(cs.indexOfName(QYHDLB) > -1) {
			return;
		}
		
		Cond cond = cs.getCond(index);
		Cond newCond = new Cond();
		newCond.setName(QYHDLB);
		newCond.setValue(cond.getValue());
		// The new condition starts with the value of the one it follows and is placed right after
		// it.
		cs.insert(index + 1 , newCond);
	}
}
