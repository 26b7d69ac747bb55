/*
 * Migrates a project's fee rate rules when CostQuotaUtil.is16CostQuota holds and compareVersion
 * accepts the version. compareVersion passes that version and "2.2" to the inherited
 * isVersionHigher. For every rule list of every rate tuple, it replaces the "安全文明施工费" branch for
 * sub-category "房屋建筑与装饰工程" with the one from the project's current quota. It also renames "其他措施费"
 * to "其他总价措施费".
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

public class CostQuota16V2_2Updater extends AbstractCostQuotaUpdater{
	private static String COSTQUOTA_VERSION="2.2";
	/**
	 * Handed to the superclass constructor; COSTQUOTA_VERSION above is the quota version used by
	 * compareVersion.
	 */
	private static String VERSION="1.0";
	
	public CostQuota16V2_2Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project) {
		dealProjectFeeRate(project);
	}
	
	private void dealProjectFeeRate(Project project){
		Tuples<String, List<RuleList>> rateRuleTuples=project.getRateRuleTuples();
		// Without rate rule tuples there is nothing to migrate.
		if(rateRuleTuples==null){
			return;
		}
		CostQuota costQuota = project.getCostQuota();
		for (Iterator iterator = rateRuleTuples.iterator(); iterator.hasNext();) {
			Tuple<String, List<RuleList>> tuple = (Tuple<String, List<RuleList>>) iterator.next();
			List<RuleList> ruleLists=tuple.right();
			// Tuples whose right side is null or empty are skipped.
			if(CollectionUtil.isEmpty(ruleLists)){
				continue;
			}
			for(RuleList ruleList:ruleLists){
				replaceAQWMSGRule(costQuota,ruleList);
				reSetQTCSFRuleName(ruleList);
			}
		}
	}
	
	private void reSetQTCSFRuleName(RuleList ruleList){
		// A rule list without "其他措施费" keeps its names.
		Rule qtcsRule = ruleList.findRule("其他措施费");
		if(qtcsRule == null){
			return ;
		}
		qtcsRule.setName("其他总价措施费");
	}
	
	private void replaceAQWMSGRule(CostQuota costQuota,RuleList ruleList){
		// If the project rule, its branch, the quota's rule list of the same name or the quota's
		// matching branch is missing, the rule is left unchanged.
		Rule rule = ruleList.findRule("安全文明施工费");
		if(rule==null){
			return;
		}
		Rule branch = rule.getBranch("单位工程子类别", "房屋建筑与装饰工程");
		if(branch == null){
			return;
		}
		RuleList rateRules = costQuota.getRateRules(ruleList.getName());
		if(rateRules == null){
			return;
		}
		Rule targetRule = rateRules.findRule("安全文明施工费");
		if(targetRule != null){
			Rule targetBranch = targetRule.getBranch("单位工程子类别", "房屋建筑与装饰工程");
			if(targetBranch != null){
				// The old branch's index is kept so the replacement takes the same position among
				// the rule's items.
				int index = rule.getItems().indexOf(branch);
				rule.getItems().remove(index);
				// A fresh Rule filled by assign from targetBranch is inserted, not targetBranch
				// itself.
				Rule rangeRule = new Rule("", "");
				rangeRule.assign(targetBranch);
				rule.getItems().add(index, rangeRule);
			}
		}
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
