/*
 * Base for quota updaters. The constructor parses a program version such as "8.7" into main and
 * sub numbers. needsUpdate gates an update on the subclass's rightCostQuota and compareVersion
 * answers. Shared helpers patch a project's rate rules, unit-project rule lists and cost-item
 * conditions, using its cost quota as the reference. Subclasses implement the two checks and
 * override updateCostQuota with the helpers they need.
 */
package com.drametia.mole.project.costquota.inf;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleClassificationUtil;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCostQuotaUpdater implements ICostQuotaUpdater {
	/**
	 * Exactly two digit groups joined by a dot: "8.7" matches, while "8" and "8.7.1" do not.
	 */
	private static final String VERSION_STYLE = "\\d+\\.\\d+";
	
	private int mainVersion;
	private int subVersion;
	
	public AbstractCostQuotaUpdater(String version) {
		int[] versions = getVersions(version);
		this.mainVersion = versions[0];
		this.subVersion = versions[1];
	}
	
	/**
	 * Null or non-matching input gives {0, 0}; "9.3" gives {9, 3}. A digit group too large for an
	 * int makes Integer.valueOf throw NumberFormatException.
	 */
	protected int[] getVersions(String version) {
		int[] versions = new int[2];
		
		if(version == null || !version.matches(VERSION_STYLE))
			return versions;
		
		String[] verStrs = version.split("\\.");
		versions[0] = Integer.valueOf(verStrs[0]);
		versions[1] = Integer.valueOf(verStrs[1]);
		return versions;
	}
	
	public int getMainVersion() {
		return mainVersion;
	}
	
	public int getSubVersion() {
		return subVersion;
	}
	
	@Override
	public boolean needsUpdate(Project project, String version) {
		// Both checks must pass; rightCostQuota runs first.
		if(rightCostQuota(project) && compareVersion(version))
			return true;
		
		return false;
	}
	
	/**
	 * Default does nothing, so an updater that does not override it changes no data.
	 */
	public void updateCostQuota(Project project) {
		
	}
	
	/**
	 * Compared as doubles, not by parts: "2.9" vs "2.10" gives 2.9 < 2.1, which is false. Text
	 * that fails to parse counts as 0.0.
	 */
	protected boolean isVersionHigher(String oldVersion, String newVersion) 
	{
		double oldv = 0.0,newv = 0.0;
		
		try {
			oldv = Double.valueOf(StringUtil.getStringWhetherNull(oldVersion));
		}
		catch(NumberFormatException e){}
		
		try {
			newv = Double.valueOf(StringUtil.getStringWhetherNull(newVersion));
		}
		catch(NumberFormatException e){}
		
		// Strictly lower only, so equal versions need no update.
		if(oldv < newv)
			return true;
				
		return false;
	}
	
	//规则新增 name -- 定额规则名称集合
	protected void updateRuleByAdd(Project project, String... names) {
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		if(rateRuleTuples == null)
			return;
		
		CostQuota costQuota = project.getCostQuota();
		for(Tuple<String, List<RuleList>> tuple:rateRuleTuples) {
			List<RuleList> ruleLists = tuple.right();
			if(CollectionUtil.isEmpty(ruleLists))
				continue;
			
			for(RuleList ruleList:ruleLists) {
				updateRuleByAdd(costQuota, ruleList, names);
			}
		}
	}
	
	//规则新增
	protected void addRule(Project project, String... names) {
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		if(rateRuleTuples == null)
			return;
		
		CostQuota costQuota = project.getCostQuota();
		for(Tuple<String, List<RuleList>> tuple:rateRuleTuples) {
			List<RuleList> ruleLists = tuple.right();
			if(CollectionUtil.isEmpty(ruleLists))
				continue;
			
			for(RuleList ruleList:ruleLists) {
				addRule(costQuota, ruleList, names);
			}
		}
	}
	
	/**
	 * A name missing from the project list moves on to the next name. A missing quota list, quota
	 * rule or empty quota branch set ends the whole loop.
	 */
	private void updateRuleByAdd(CostQuota costQuota, RuleList ruleList, String... names) {
		for(String name : names) {
			Rule rule = ruleList.findRule(name);
			
			if(rule == null)
				continue;
			
			RuleList rateRules = costQuota.getRateRules(ruleList.getName());
			if(rateRules == null)
				return;
			
			Rule targetRule = rateRules.findRule(name);
			if(targetRule == null)
				return;
			
			List<Rule> items = targetRule.getItems();
			if(CollectionUtil.isEmpty(items))
				return;
			
			for(Rule subRule:items) {
				
				if(!findRule(rule, subRule)) {
					Rule rangeRule = new Rule("","");
					rangeRule.assign(subRule);
					
					// Copies go before a "不计" branch so it stays after them; without one they are
					// appended.
					Rule branch = rule.getBranch("不计");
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
	}
	
	/**
	 * Each name found in the quota's matching list is appended to the project list as a clone. If
	 * clone throws, that name is skipped silently.
	 */
	private void addRule(CostQuota costQuota, RuleList ruleList, String... names) {
		for(String name : names) {
			RuleList rateRules = costQuota.getRateRules(ruleList.getName());
			if(rateRules == null)
				return;
			
			Rule targetRule = rateRules.findRule(name);
			if(targetRule == null)
				continue;
			
			try {
				ruleList.addItem(targetRule.clone());
			}
			catch(CloneNotSupportedException e) {
				
			}
		}
	}
	
	/**
	 * Matches on both code and name of subRule; a rule with no branches never matches.
	 */
	protected boolean findRule(Rule rule, Rule subRule) {
		List<Rule> items = rule.getItems();
		if(CollectionUtil.isEmpty(items))
			return false;
		
		Rule branch = rule.getBranch(subRule.getCode(), subRule.getName());
		return branch != null;
	}
	
	//Tuple left - spec
	//Tuple right - rule list
	protected void addNewSpecUnitProject(Project project, String... specs) {
		Tuples<String, List<RuleList>> ruleMap = project.getRateRuleTuples();
		if(ruleMap == null)
			return;
		
		// Overall rules come from the project's map before any new list is added.
		List<Rule> overallRules = RuleClassificationUtil.getOverallRules(ruleMap);
		
		CostQuota costQuota = project.getCostQuota();
		
		List<RuleList> allRateRules = costQuota.getAllRateRules();
		if(CollectionUtil.isEmpty(allRateRules))
			return;
		
		for(RuleList ruleList:allRateRules) {
			String name = ruleList.getName();
			String[] split = name.split("_");
			
			//0 - 专业名称
			//1 - 单位工程名称
			String unitType = split[1];
			
			if(!matchSpec(unitType, specs))
				continue;
			
			// A missing unit type gets a new tuple with an empty list; the copy is then appended
			// to that list.
			Tuple<String, List<RuleList>> findTuple = ruleMap.findFirstByLeft(unitType);
			if(findTuple == null)
			{
				List<RuleList> rateRules = new ArrayList<>();
				findTuple = Tuple.of(unitType, rateRules);
				ruleMap.addTuple(findTuple);
			}
			
			RuleList rateRule = new RuleList();
			rateRule.assign(ruleList);
			
			//更新总规则
			setOverallRuleRate(rateRule, overallRules);
			
			findTuple.right().add(rateRule);
		}	
	}
	
	private boolean matchSpec(String unitType, String... specs) {
		if(CollectionUtil.isEmpty(specs))
			return false;
		
		for(String spec:specs) {
			if(StringUtil.sameStr(spec, unitType))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Overwrites a copied rule from the project's overall rule of the same name only when
	 * RuleClassificationUtil.isRuleEqule accepts the pair.
	 */
	private void setOverallRuleRate(RuleList rateRule, List<Rule> overallRules) {
		if(CollectionUtil.isEmpty(overallRules))
			return;		
		
		for(Rule rule:overallRules) {
			Rule findRule = rateRule.findRule(rule.getName());
			if(findRule != null) {
				if(RuleClassificationUtil.isRuleEqule(rule, findRule))
					findRule.assign(rule);
			}
		}
	}
	
	//params name -- 条件名称
	protected void updateCond(Project project, CostItem costItem, String... names) {
		CondSet condSet = costItem.getCondSet();
		if(condSet == null)
			return;
		
		CostQuota costQuota = project.getCostQuota();
				
		String code = costItem.getClass().getSimpleName();
		CondSet defCondSet = costQuota.getDefCondSet(code);
		for(String name:names) {
			Cond defCond = defCondSet.getCond(name);
			if(defCond != null) {
				Cond cond = condSet.getCond(defCond.getName());
				if(cond == null) {
					condSet.addCond(defCond.getName(),defCond.getDefValue(), defCond.getDefValue());
				}
				else {
					cond.setValue(defCond.getDefValue());
					cond.setDefValue(defCond.getDefValue());
				}
			}
		}
	}
	
	public abstract boolean rightCostQuota(Project project);
	
	public abstract boolean compareVersion(String version);
}
