/*
 * Migrates a project to version 5.1 by moving fee-rate rules from unit projects up to the project,
 * grouped by unit type, and by adding a 发包面积 condition to unit projects. updateRuleRate copies the
 * cost quota's rate rule lists into project tuples keyed by unit type and classifies their rules
 * by code. It then turns each spec listing's rules into a level rate table and lifts one rule set
 * per unit type onto the project. Next it replaces the rules of single-rule codes with one shared
 * definition. Last, it writes overall fee rates from the project's fee-rate map into matching
 * rules.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleClassification;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.IRateTable;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileV5_1Updater extends AbstractUpdater{
	private static final String VERSION = "5.1";
	
	public FileV5_1Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		updateRuleRate(project);
		updateUnitProjectCondSet(project);
	}
	
	private void updateUnitProjectCondSet(Project project) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)) return;
		for(UnitProject unitProject : unitProjects) {
			addCondToUnitProject(unitProject);
		}
	}
	
	private void addCondToUnitProject(UnitProject unitProject) {
		Survey survey = unitProject.getSurvey();
		SurveyItem item = survey.getItemByName("发包面积");
		// A unit project whose survey has no 发包面积 item is left unchanged, and a null cond set also
		// skips the copy.
		if(item == null) return;
		
		CondSet condSet = unitProject.getCondSet();
		if(condSet != null) {
			// The survey's float value, formatted as text, becomes the condition value, with "0"
			// as its default.
			condSet.addCond("发包面积", StringUtil.formatDecimalByDef(item.getFloatValue()), "0");
		}
	}
	
	private void updateRuleRate(Project project) {
		CostQuota costQuota = project.getCostQuota();
		// Without a cost quota nothing is migrated, not even the unit projects' own rules.
		if(costQuota == null) return;
		List<RuleClassification> ruleClassifys = new ArrayList<RuleClassification>();
		// Order matters: buildRuleRate fills the classifications that resetRuleRate reads, and
		// setOverallRuleRate runs last so the rule copies placed by resetOnlyRuleRate also receive
		// the overall fee values.
		buildRuleRate(project, costQuota, ruleClassifys);
		resetRuleRate(project, ruleClassifys);
		setOverallRuleRate(project);
	}
	
	private void setOverallRuleRate(Project project) {
		List<FeeRateDictOption> feeRateOptions = genOverallRuleRate(project);
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		// Each overall fee option is applied to every rule list of every unit-type tuple on the
		// project.
		for(Tuple<String, List<RuleList>> tuple : rateRuleTuples) {
			List<RuleList> ruleLists = tuple.right();
			setRuleListValue(feeRateOptions, ruleLists);
		}
	}
	
	private static void setRuleListValue(List<FeeRateDictOption> items, List<RuleList> ruleLists) {
		if(CollectionUtil.isEmpty(ruleLists)) return;
		for(FeeRateDictOption option : items) {
			for(RuleList ruleList : ruleLists) {
				setRuleValue(option, ruleList.getItems());
			}
		}
	}
	
	/**
	 * Walks the rule tree depth first. Each rule whose code equals the option's code, ignoring
	 * case, gets the option's value as text and a default of "0". Its child items are searched
	 * whether or not it matched.
	 */
	private static void setRuleValue(FeeRateDictOption option, List<Rule> rules) {
		if(CollectionUtil.isEmpty(rules)) return;
		
		String code = option.getCode();
		Double value = option.getValue();
		for(Rule rule : rules) {
			if(StringUtil.sameStrIgnoreCase(code, rule.getCode())) {
				String newStr = getStrValue(value);
				rule.setValue(newStr);
				rule.setDefValue("0");
			}
			setRuleValue(option, rule.getItems());
		}
	}
	
	/**
	 * Formats with the library default, and if that throws NumberFormatException the plain Double
	 * text is used, so 1.5 gives "1.5".
	 */
	private static String getStrValue(Double value) {
		String newStr = "";
		try {
			newStr = StringUtil.formatDecimalByDef(value);
		} catch(NumberFormatException e) {
			newStr = String.valueOf(value);
		}
		return newStr;
	}
	
	/**
	 * FXF is always included. The JGTJJJ pair is added when PolicyAssistant.hasJGTJJJ or
	 * CostQuotaUtil.is13FJCostQuota holds, and SDGCF only when CostQuotaUtil.is16CostQuota holds.
	 */
	private List<FeeRateDictOption> genOverallRuleRate(Project project) {
		List<FeeRateDictOption> items = new ArrayList<FeeRateDictOption>();
		FeeRateDictOption fxf = new FeeRateDictOption("风险费", "FXF", false, null);
		initFeeRate(project, fxf);
		items.add(fxf);
		if(PolicyAssistant.hasJGTJJJ(project) || CostQuotaUtil.is13FJCostQuota(project)) {
			FeeRateDictOption feeRateJGTJJJ = new FeeRateDictOption("价格调节基金", "JGTJJJ", false, null);
			initFeeRate(project, feeRateJGTJJJ);
			items.add(feeRateJGTJJJ);
			FeeRateDictOption feeRateJGTJJJQY = new FeeRateDictOption("价格调节基金企业核定", "JGTJJJQY", false, null);
			// JGTJJJQY is not looked up in the fee-rate map; it takes the JGTJJJ value, so both
			// codes end up with the same number.
			feeRateJGTJJJQY.setValue(feeRateJGTJJJ.getValue());
			items.add(feeRateJGTJJJQY);
		}
		if(CostQuotaUtil.is16CostQuota(project)) {
			FeeRateDictOption sdgcf = new FeeRateDictOption("缩短定额工期增加费", "SDGCF", false, null);
			initFeeRate(project, sdgcf);
			items.add(sdgcf);
		}
		return items;
	}
	
	/**
	 * Looks up the fee-rate map by code first and falls back to the display name. A missing map, a
	 * missing key or an empty string yields 0; otherwise the text is parsed as a double, so "3.5"
	 * gives 3.5.
	 */
	private void initFeeRate(Project project, FeeRateDictOption feeRateItem) {
		String val = null;
		if(project.getFeeRate() != null) {
			val = project.getFeeRate().get(feeRateItem.getCode());
			if(val == null) {
				val = project.getFeeRate().get(feeRateItem.getName());
			}
		}
		if(StringUtil.isStringEmptyOrNull(val)) {
			feeRateItem.setValue(0d);
		}
		else {
			feeRateItem.setValue(Double.valueOf(val));
		}
	}
	
	/**
	 * Returns the codes of classifications that hold exactly one rule after combinRules;
	 * classifications left with none or with several rules contribute nothing.
	 */
	private Set<String> combineRuleRate(List<RuleClassification> ruleClassifys) {
		Set<String> codeSet = new HashSet<String>();
		if(CollectionUtil.isEmpty(ruleClassifys)) return codeSet;
		
		for(RuleClassification classification : ruleClassifys) {
			classification.combinRules();
			List<Rule> ruleList = classification.getRuleList();
			if(CollectionUtil.isEmpty(ruleList) || ruleList.size() != 1) continue;
			codeSet.add(ruleList.get(0).getCode());
		}
		
		return codeSet;
	}
	
	private void resetRuleRate(Project project, List<RuleClassification> ruleClassifys) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)) return;
		
		Set<String> codeSet = combineRuleRate(ruleClassifys);
		// Only the first unit project of each type supplies rules to the project; later ones of
		// the same type just have theirs cleared.
		Set<String> UnitTypeSet = new HashSet<String>();
		Map<String, Rule> onlyRuleMap = new HashMap<String, Rule>();
		boolean needFillMap = true;
		for(UnitProject unitProject : unitProjects) {
			// Spec listing rules are turned into rate tables for every unit project, including
			// those whose type was already seen.
			cancelSpeclistingRuleRate(project, unitProject);
			
			String unitType = unitProject.getUnitProjectType();
			if(UnitTypeSet.contains(unitType)) {
				unitProject.setRateRules(null);
				continue;
			}
			UnitTypeSet.add(unitType);
			// A clone is stored on the project, so the unit project's own list can be cleared
			// right after.
			List<RuleList> rateRules = cloneRateRules(unitProject.getRateRules());
			// The single-rule definitions are taken from the first unit project processed only,
			// whatever its type.
			if(needFillMap) {
				fillOnlyRuleMap(rateRules, codeSet, onlyRuleMap);
				needFillMap = false;
			}
			project.setRateRules(unitType, rateRules);
			unitProject.setRateRules(null);
		}
		// Runs after every type has been stored so the replacement reaches all tuples, including
		// those set in the loop.
		resetOnlyRuleRate(project, onlyRuleMap);
	}
	
	private void resetOnlyRuleRate(Project project, Map<String, Rule> onlyRuleMap) {
		if(onlyRuleMap.isEmpty()) return;
		
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		Set<Map.Entry<String, Rule>> entrySet = onlyRuleMap.entrySet();
		for(Map.Entry<String, Rule> entry : entrySet) {
			String code = entry.getKey();
			Rule rule = entry.getValue();
			for(Tuple<String, List<RuleList>> tuple : rateRuleTuples) {
				List<RuleList> ruleLists = tuple.right();
				if(CollectionUtil.isEmpty(ruleLists)) continue;
				for(RuleList ruleList : ruleLists) {
					int index = ruleList.indexOf(code);
					if(index >= 0) {
						// A fresh copy is made for each position so no two lists share one Rule
						// instance, and it takes the old rule's index to keep the list order.
						Rule newRule = new Rule("", "");
						newRule.assign(rule);
						ruleList.delItem(index);
						ruleList.getItems().add(index, newRule);
					}
				}
			}
		}
	}
	
	private void cancelSpeclistingRuleRate(Project project, UnitProject unitProject) {
		List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)) return;
		
		CostQuota costQuota = project.getCostQuota();
		for(SpecListing specListing : speclistings) {
			// The rate table is built before the listing's rate rules are cleared on the next
			// line.
			genRateTab(costQuota, specListing);
			specListing.setRateRules(null);
		}
	}
	
	/**
	 * Only spec listings with a "Quota" rule list get a new table; the listing's conditions are
	 * gathered and used to ask the cost quota for its 取费类别 option.
	 */
	private void genRateTab(CostQuota costQuota, SpecListing specListing) {
		RuleList ruleList = specListing.getRuleList("Quota");
		if(ruleList != null) {
			CondSet condSet = new CondSet("", "");
			specListing.getAllCondSet(condSet);
			Option option = costQuota.getCondOption("取费类别", condSet);
			LevelRateTable rateTable = new LevelRateTable();
			resetRateTab(option, rateTable, condSet, ruleList);
			specListing.setRateTable(rateTable);
		}
	}
	
	/**
	 * Each rule yields one rate under an empty category name when the cost quota has no such
	 * option, or one rate per option item otherwise.
	 */
	private void resetRateTab(Option option, LevelRateTable rateTable, CondSet condSet, RuleList ruleList) {
		List<Rule> items = ruleList.getItems();
		if(CollectionUtil.isEmpty(items)) return;
		for(Rule rule : items) {
			if(option == null) {
				addSingRate(condSet, rateTable, rule, "");
			}
			else {
				addMultyRate(option, condSet, rateTable, rule);
			}
		}
	}
	
	/**
	 * The shared cond set is rewritten for each option item so the rule's conclusion is evaluated
	 * under that 取费类别, and afterwards it keeps the last item's name. With items A and B, a rule
	 * gets one rate under A and one under B.
	 */
	private void addMultyRate(Option option, CondSet condSet, IRateTable rateTable, Rule rule) {
		List<OptionItem> optionItems = option.getOptionItemList();
		if(CollectionUtil.isEmpty(optionItems)) {
			addSingRate(condSet, rateTable, rule, "");
			return;
		}
		for(OptionItem optionItem : optionItems) {
			String condName = optionItem.getName();
			Cond cond = condSet.getCond("取费类别");
			if(cond == null) {
				condSet.addCond("取费类别", condName, "");
			}
			else {
				condSet.setCondValue("取费类别", condName);
			}
			addSingRate(condSet, rateTable, rule, condName);
		}
	}
	
	/**
	 * A rule whose conclusion is empty under the current conditions adds no rate.
	 */
	private void addSingRate(CondSet condSet, IRateTable rateTable, Rule rule, String condName) {
		String rateStr = rule.getConclusion(condSet);
		if(StringUtil.isStringEmptyOrNull(rateStr)) return;
		
		rateTable.setRate(rule.getCode(), condName, rateStr);
	}
	
	/**
	 * Returns a new list of copies, and a null or empty input gives an empty list rather than
	 * null.
	 */
	private List<RuleList> cloneRateRules(List<RuleList> rateRules) {
		List<RuleList> ruleLists = new ArrayList<RuleList>();
		if(CollectionUtil.isEmpty(rateRules)) return ruleLists;
		
		for(RuleList rateList : rateRules) {
			RuleList ruleList = new RuleList();
			ruleList.assign(rateList);
			ruleLists.add(ruleList);
		}
		
		return ruleLists;
	}
	
	/**
	 * Copies the rule for each code found. If a code appears in several lists, the later list's
	 * rule replaces the earlier one in the map.
	 */
	private void fillOnlyRuleMap(List<RuleList> rateRules, Set<String> codeSet, Map<String, Rule> onlyRuleMap) {
		if(CollectionUtil.isEmpty(rateRules)) return;
		for(String code : codeSet) {
			for(RuleList ruleList : rateRules) {
				int index = ruleList.indexOf(code);
				if(index >= 0) {
					Rule rule = new Rule("", "");
					rule.assign(ruleList.getItem(index));
					onlyRuleMap.put(code, rule);
				}
			}
		}
	}
	
	/**
	 * Groups copies of the cost quota's rate rule lists by unit type in first-seen order, and
	 * stores the grouping on the project even when the quota has no rate rules.
	 */
	private void buildRuleRate(Project project, CostQuota costQuota, List<RuleClassification> ruleClassifys) {
		Map<String, RuleClassification> codeSet = new HashMap<String, RuleClassification>();
		Tuples<String, List<RuleList>> ruleMap = Tuples.create();
		List<RuleList> allRateRules = costQuota.getAllRateRules();
		if(!CollectionUtil.isEmpty(allRateRules)) {
			for(RuleList rateList : allRateRules) {
				String name = rateList.getName();
				String[] split = name.split("_");
				// The unit type is the second segment of the list name split on underscores, so a
				// name A_B_C gives B.
				String unitType = split[1];
				Tuple<String, List<RuleList>> findTuple = ruleMap.findFirstByLeft(unitType);
				if(findTuple == null) {
					List<RuleList> rateRules = new ArrayList<RuleList>();
					findTuple = Tuple.of(unitType, rateRules);
					ruleMap.addTuple(findTuple);
				}
				RuleList ruleList = new RuleList();
				ruleList.assign(rateList);
				findTuple.right().add(ruleList);
				buildClassification(ruleClassifys, codeSet, rateList, unitType);
			}
		}
		project.setRateRuleTuples(ruleMap);
	}
	
	/**
	 * Builds one classification per rule code, named after the first rule seen with that code;
	 * each occurrence adds a copy tagged with its unit type. Only top-level items of each list are
	 * classified.
	 */
	private void buildClassification(List<RuleClassification> ruleClassifys,
		Map<String, RuleClassification> codeSet, RuleList rateList, String unitType) {
		for(Rule rule : rateList.getItems()) {
			RuleClassification ruleClassify = codeSet.get(rule.getCode());
			if(ruleClassify == null) {
				ruleClassify = new RuleClassification(rule.getCode(), rule.getName());
				codeSet.put(rule.getCode(), ruleClassify);
				ruleClassifys.add(ruleClassify);
			}
			Rule newRule = new Rule("", "");
			newRule.assign(rule);
			ruleClassify.addTmpRule(unitType, newRule);
		}
	}

}
