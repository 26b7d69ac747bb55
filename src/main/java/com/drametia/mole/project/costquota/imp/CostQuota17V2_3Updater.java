/*
 * Fills gaps in the "安全文明施工费" rule of the project's "装配式建筑" rate rule lists. It uses the
 * same-named rule of the cost quota's matching rate rule list as the reference. It applies to
 * every 17-quota project, including 17XM, whose stored quota version is below 2.3.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class CostQuota17V2_3Updater extends AbstractCostQuotaUpdater {

	/**
	 * Threshold for compareVersion: stored versions numerically below 2.3 are updated.
	 */
	private static String COSTQUOTA_VERSION = "2.3";
	/**
	 * Parsed by the base constructor into main version 9 and sub version 3.
	 */
	private static String VERSION = "9.3";
	
	public CostQuota17V2_3Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project) {
		//更新规则
		updateRule(project, "安全文明施工费");
	}
	
	//只更新装配式建筑的规则
	private void updateRule(Project project, String name) {
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		if(rateRuleTuples == null)
			return;
		
		CostQuota costQuota = project.getCostQuota();
		for(Tuple<String, List<RuleList>> tuple:rateRuleTuples) {
			String spec = tuple.left();
			
			// Only the "装配式建筑" spec is touched; every other spec's rules are left as they are.
			if(!StringUtil.sameStr("装配式建筑", spec))
				continue;
			
			List<RuleList> ruleLists = tuple.right();
			if(CollectionUtil.isEmpty(ruleLists))
				continue;
			
			for(RuleList ruleList:ruleLists) {
				updateRuleByAQWMSGF(costQuota, ruleList, name);
			}
		}
	}
	
	//按定额中的规则补充缺少的分支
	private void updateRuleByAQWMSGF(CostQuota costQuota, RuleList ruleList, String name) {
		Rule rule = ruleList.findRule(name);
		
		if(rule == null)
			return;
		
		// The reference list is found in the cost quota by the project list's name, so both lists
		// must carry the same name.
		RuleList rateRules = costQuota.getRateRules(ruleList.getName());
		if(rateRules == null)
			return;
		
		Rule targetRule = rateRules.findRule(name);
		if(targetRule == null)
			return;
		
		List<Rule> items = targetRule.getItems();
		if(CollectionUtil.isEmpty(items))
			return;
		
		// Each quota branch whose code and name pair is absent from the project rule gets copied
		// in as a fresh Rule filled by assign.
		for(Rule subRule:items) {
			if(!findRule(rule, subRule)) {
				Rule rangeRule = new Rule("","");
				rangeRule.assign(subRule);
				
				// When the project rule's first branch has a different code from the new branch,
				// all its current branches are folded into a single "ELSE" branch. That branch
				// carries the new code and replaces them. If that ELSE branch now matches the
				// quota branch, no copy is added.
				if(rule.getItems().size() > 0) {
					if(!rule.getItems().get(0).getCode().equals(rangeRule.getCode())) {
						Rule elseRule = new Rule("","");
						elseRule.assign(rule);
						elseRule.setName("ELSE");
						elseRule.setCode(rangeRule.getCode());
						
						rule.clearBranch();
						rule.addBranch(elseRule);
						
						if(findRule(rule, subRule)) {
							continue;
						}
					}
				}
				
				// Inserting just before "ELSE" keeps the fallback branch last; without one, the
				// copy is appended.
				Rule branch = rule.getBranch("ELSE");
				if(branch != null) {
					int index = rule.getItems().indexOf(branch);
					rule.getItems().add(index, rangeRule);
				}
				else {
					rule.addBranch(rangeRule);
				}	
			}
		}

	}

	@Override
	public boolean rightCostQuota(Project project) {
		//17定额
		return project.is17CostQuota();
	}

	@Override
	public boolean compareVersion(String version) {
		return isVersionHigher(version, COSTQUOTA_VERSION);
	}

}
