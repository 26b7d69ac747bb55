/*
 * Migrates a project file to format 3.5. It first renames the JGTZJJ and JGTZJJQY rule codes to
 * JGTJJJ and JGTJJJQY in every fee-rate backup. It then evaluates the JGTJJJ and JGTJJJQY rules in
 * the backups, unit projects, spec listings and cost quota against the project's combined
 * condition set, fixes each result as the rule's value and drops its branches. Cost-quota rules
 * also write the project fee rate; if none does, the rate is looked up from the survey's city and
 * county. The hasFeeRate field carries that outcome between steps, and audit data is synced last.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.FeeRateBackup;
import com.drametia.atom.cost.business.project.policy.FeeRateTypeHandler;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.audit.AuditOperator;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @功能 3.5版本工程文件更新类
 */
public class FileV3_5Updater extends AbstractUpdater {

	private static final String VERSION = "3.5";
	private static final String JGTJJJ = "JGTJJJ";
	private static final String JGTJJJQY = "JGTJJJQY";
	private static final String OLD_JGTJJJ = "JGTZJJ";
	private static final String OLD_JGTJJJQY = "JGTZJJQY";
	/**
	 * Set only by clearBranch for cost-quota rules with a non-empty conclusion, and reset at the
	 * start of each updateProject so one instance can serve several projects.
	 */
	private boolean hasFeeRate = false;

	public FileV3_5Updater() {
		super(VERSION);
	}
	
	@Override
	public void updateProject(Project project, boolean withProcess) {
		if(project == null) {
			return;
		}
		hasFeeRate = false;
		// Must run before updateJGTJJJ, which looks up backup rules only under the new codes.
		updateFeeRateBackup(project);
		updateJGTJJJ(project);
		AuditOperator.syncAuditData(project);
	}

	private void updateFeeRateBackup(Project project) {
		PolicyExecutor executor = project.getExecutor();
		if(executor == null) {
			return;
		}
		
		FeeRateTypeHandler feeRateHandle = executor.getFeeRateTypeHandle();
		if(feeRateHandle == null) {
			return;
		}
		
		List<FeeRateBackup> backups = feeRateHandle.getBackups();
		if(CollectionUtil.isEmpty(backups)) {
			return;
		}
		
		for(FeeRateBackup feeRateBackup:backups) {
			dealFeeRateBackup(feeRateBackup);
		}
	}

	private void dealFeeRateBackup(FeeRateBackup feeRateBackup) {
		Map<String, String> expMap = new HashMap<>();
		expMap.put(OLD_JGTJJJ, JGTJJJ);
		expMap.put(OLD_JGTJJJQY, JGTJJJQY);
		
		Map<String, Rule> newRuleMap = feeRateBackup.getNewRuleMap(); 
		// Iterates over a copy so the remove and put on newRuleMap inside the loop don't disturb
		// the iteration.
		Set<Map.Entry<String, Rule>> entrySet = new HashMap<>(newRuleMap).entrySet();
		for(Map.Entry<String, Rule> entry:entrySet) {
			String key = entry.getKey();
			if(!OLD_JGTJJJ.equalsIgnoreCase(key) && !OLD_JGTJJJQY.equalsIgnoreCase(key)) {
				continue;
			}
			Rule value = entry.getValue();
			value.setCode(expMap.get(key));
			// The rule moves from its old key to its new code; the entry under "JGTZJJ" is stored
			// again under "JGTJJJ", and its nested rules are renamed too.
			newRuleMap.remove(key);
			newRuleMap.put(value.getCode(), value);
			fixRule(value.getItems());
		}
	}

	/**
	 * Renames old codes at every depth of the rule tree, handling each parent before its children.
	 */
	private void fixRule(List<Rule> items) {
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		
		for(Rule rule : items) {
			if(OLD_JGTJJJ.equals(rule.getCode())) {
				rule.setCode(JGTJJJ);
			} else if(OLD_JGTJJJQY.equals(rule.getCode())){
				rule.setCode(JGTJJJQY);
			}
			fixRule(rule.getItems());
		}
	}

	private void updateJGTJJJ(Project project) {
		// A fresh condition set gathers all of the project's conditions, so every rule is
		// evaluated against the same values.
		CondSet condset = new CondSet(null, null);
		project.getAllCondSet(condset);

		// The cost-quota pass runs last and is the only one that passes isCostQuota as true, so it
		// alone writes the fee rate; if several such rules conclude, the last one written wins.
		dealFeeRateBackup(project, condset);
		dealUnitNSpecRule(project, condset);
		dealCostQuotaRule(project, condset);
		// Falls back to the survey-based rate only when no cost-quota rule produced a conclusion.
		if(!hasFeeRate) {
			dealJGTJJJRate(project);
		}
	}

	private void dealJGTJJJRate(Project project) {
		double rate = getJGTJJJRate(project);
		dealFeeRate(project, StringUtil.formatDoubleValue(rate));
		ManualRateService.getInstance().adjustJGTJJJFee("价格调节基金", project);
	}

	private void dealFeeRate(Project project, String rate) {
		Map<String, String> feeRate = project.getFeeRate();
		if(feeRate != null) {
			feeRate.put("价格调节基金", rate);
		}
	}

	private double getJGTJJJRate(Project project) {
		Survey survey = project.getSurvey();
		if(survey == null) {
			return 0D;
		}
		
		SurveyItem cityItem = survey.getItemByName("地市");
		// With no survey or no city, the rate is 0, and that value is still formatted and written
		// as the fee rate.
		if(cityItem == null || StringUtil.isStringEmptyOrNull(cityItem.getValue())){
			return 0D;
		}
		
		if(StringUtil.sameStrIgnoreCase(cityItem.getValue(), ManualRateService.FUZHOU)) {
			return ManualRateService.getInstance().getJGTJJJRateByOldFZ();
		} else {
			SurveyItem countryItem = survey.getItemByName("区县");
			// A missing county item is passed on as an empty county rather than skipping the
			// lookup.
			String county = "";
			if(countryItem != null) {
				county = StringUtil.getStringWhetherNull(countryItem.getValue());
			}

			return ManualRateService.getInstance().getJGTJJJRateByCounty(cityItem.getValue(), county);
		}
	}

	private void dealCostQuotaRule(Project project, CondSet condset) {
		CostQuota costQuota = project.getCostQuota();
		List<RuleList> rules = costQuota.getAllRateRules();
		if(CollectionUtil.isEmpty(rules)) {
			return;
		}
		
		for(RuleList ruleList : rules) {
			dealRules(project, ruleList.getItems(), condset, true);
		}
	}

	private void dealRules(Project project, List<Rule> items, CondSet condset, boolean isCostQuota) {
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		
		for(Rule rule: items) {
			if(JGTJJJ.equals(rule.getCode())) {
				clearBranch(project, rule, condset, isCostQuota);
			} else if(JGTJJJQY.equals(rule.getCode())) {
				// JGTJJJQY rules never write the fee rate, even in the cost quota; children are
				// visited whether or not the parent matched.
				clearBranch(project, rule, condset, false);
			}
			dealRules(project, rule.getItems(), condset, isCostQuota);
		}
	}

	private void dealUnitNSpecRule(Project project, CondSet condset) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)) {
			return;
		}
		
		for(UnitProject unitProject : unitProjects) {
			List<RuleList> rateRules = unitProject.getRateRules();
			if(CollectionUtil.isEmpty(rateRules)) {
				continue;
			}
			
			for(RuleList ruleList : rateRules) {
				dealRules(project, ruleList.getItems(), condset, false);
			}
			
			dealSpecRule(project, unitProject, condset);
		}
	}

	private void dealSpecRule(Project project, UnitProject unitProject, CondSet condset) {
		if(unitProject == null) {
			return;
		}
		List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		
		for(SpecListing specListing : speclistings) {
			// Only spec listings with their own rule list are processed.
			if(!specListing.hasOwnRuleList()) {
				continue;
			}
			List<RuleList> rateRules = specListing.getRateRules();
			if(CollectionUtil.isEmpty(rateRules)) {
				continue;
			}
			for(RuleList ruleList : rateRules) {
				dealRules(project, ruleList.getItems(), condset, false);
			}
		}
	}

	private void dealFeeRateBackup(Project project, CondSet condset) {
		PolicyExecutor executor = project.getExecutor();
		if(executor == null) {
			return;
		}
		
		FeeRateTypeHandler feeRateHandle = executor.getFeeRateTypeHandle();
		if(feeRateHandle == null) {
			return;
		}
		
		List<FeeRateBackup> backups = feeRateHandle.getBackups();
		if(CollectionUtil.isEmpty(backups)) {
			return;
		}
		
		for(FeeRateBackup feeRateBackup:backups) {
			Map<String, Rule> newRuleMap = feeRateBackup.getNewRuleMap();
			// Backup rules use isCostQuota false, so they fix their own values without touching
			// the project fee rate; a missing key yields null, which clearBranch ignores.
			clearBranch(project, newRuleMap.get(JGTJJJ), condset, false);
			clearBranch(project, newRuleMap.get(JGTJJJQY), condset, false);
		}
	}

	private void clearBranch(Project project, Rule rule, CondSet condset, boolean isCostQuota) {
		if(rule == null) {
			return;
		}
		// A conclusion such as "0.1" becomes both the value and the default; branches are cleared
		// even when the conclusion is empty, and then the value is left unchanged.
		String rateStr = rule.getConclusion(condset);
		if(!StringUtil.isStringEmptyOrNull(rateStr)) {
			rule.setValue(rateStr);
			rule.setDefValue(rateStr);
			if(isCostQuota) {
				dealFeeRate(project, rateStr);
				hasFeeRate = true;
			}
		}
		rule.clearBranch();
	}
}
