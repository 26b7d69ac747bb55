/*
 * Holds the pricing data of a cost quota and answers lookups on it by name, code, type or
 * category. Every getter re-creates a null collection. The keyed lookups getDefCondSet and
 * getCostTabs(type) register an empty entry when none exists, so callers always get a live object
 * to fill. Scheme lookups compare categories with null treated as the empty string.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;

/** A cost quota (费用定额): the condition options, default conditions, fee rate rules, cost tables and schemes a project is priced by. */
public class CostQuota {

	private String name;

	private String version;

	private List<Option> condOptions = new ArrayList<Option>();

	private Map<String, CondSet> defCondSets = new LinkedHashMap<String, CondSet>();

	private List<RuleList> rateRules = new ArrayList<RuleList>();

	private Map<String, List<CostTab>> costTabs = new LinkedHashMap<String, List<CostTab>>();

	private List<CostTabScheme> costTabSchemes = new ArrayList<CostTabScheme>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<Option> getCondOptions() {
		if (condOptions == null) {
			condOptions = new ArrayList<Option>();
		}
		return condOptions;
	}

	/** Adds the option, in place of an option of the same name. */
	public void addCondOption(Option option) {
		List<Option> options = getCondOptions();
		for (int i = 0; i < options.size(); i++) {
			// An option with a null name never replaces another and is always appended. A replaced
			// option keeps its position.
			if (option.getName() != null && option.getName().equals(options.get(i).getName())) {
				options.set(i, option);
				return;
			}
		}
		options.add(option);
	}

	/**
	 * The option of that condition name; when several exist, the one whose type is the unit project
	 * category (单位工程类别) of the conditions.
	 */
	public Option getCondOption(String condName, CondSet condSet) {
		Option first = null;
		// Example: there are options A of type X and A of type Y. Unit category Y returns the
		// second; category Z, or no condition set, returns the first.
		String unitType = condSet == null ? null : condSet.getCondValue(UnitProject.UNIT_TYPE_COND);
		for (Option option : getCondOptions()) {
			if (condName == null || !condName.equals(option.getName())) {
				continue;
			}
			if (first == null) {
				first = option;
			}
			if (unitType != null && unitType.equals(option.getType())) {
				return option;
			}
		}
		return first;
	}

	public Map<String, CondSet> getDefCondSets() {
		if (defCondSets == null) {
			defCondSets = new LinkedHashMap<String, CondSet>();
		}
		return defCondSets;
	}

	/** The default conditions of a kind of item (UnitProject, SpecListing ...); an empty set when none. */
	public CondSet getDefCondSet(String code) {
		CondSet condSet = getDefCondSets().get(code);
		// Asking for an unknown code stores a new empty set under it, so later calls return and
		// share that same object.
		if (condSet == null) {
			condSet = new CondSet(code, code);
			getDefCondSets().put(code, condSet);
		}
		return condSet;
	}

	public List<RuleList> getAllRateRules() {
		if (rateRules == null) {
			rateRules = new ArrayList<RuleList>();
		}
		return rateRules;
	}

	public RuleList getRateRules(String name) {
		for (RuleList ruleList : getAllRateRules()) {
			if (name != null && name.equals(ruleList.getName())) {
				return ruleList;
			}
		}
		return null;
	}

	public Map<String, List<CostTab>> getCostTabs() {
		if (costTabs == null) {
			costTabs = new LinkedHashMap<String, List<CostTab>>();
		}
		return costTabs;
	}

	/** The tables of a type (SpecListing, StepCost, GF ...). */
	public List<CostTab> getCostTabs(String type) {
		List<CostTab> tabs = getCostTabs().get(type);
		// As in getDefCondSet, an unknown type gets an empty list stored under it, so tables added
		// to the returned list stay in the quota.
		if (tabs == null) {
			tabs = new ArrayList<CostTab>();
			getCostTabs().put(type, tabs);
		}
		return tabs;
	}

	public List<CostTab> getAllCostTabs() {
		List<CostTab> result = new ArrayList<CostTab>();
		// Tables come out grouped by type, in the order the types were first put into the map.
		for (List<CostTab> tabs : getCostTabs().values()) {
			result.addAll(tabs);
		}
		return result;
	}

	public CostTab getCostTabByName(String type, String tabName) {
		for (CostTab tab : getCostTabs(type)) {
			if (tabName != null && tabName.equals(tab.getName())) {
				return tab;
			}
		}
		return null;
	}

	public List<CostTabScheme> getCostTabSchemes() {
		if (costTabSchemes == null) {
			costTabSchemes = new ArrayList<CostTabScheme>();
		}
		return costTabSchemes;
	}

	public CostTabScheme getCostTabSchemeBySpecAndName(String spec, String schemeName) {
		for (CostTabScheme scheme : getCostTabSchemes()) {
			// Returns null when nothing matches or the scheme name is null.
			if (same(spec, scheme.getSpec()) && schemeName != null && schemeName.equals(scheme.getName())) {
				return scheme;
			}
		}
		return null;
	}

	/** The name of the default scheme of a unit project category. */
	public String getDefaultCostTabScheme(String spec) {
		CostTabScheme found = null;
		for (CostTabScheme scheme : getCostTabSchemes()) {
			if (!same(spec, scheme.getSpec())) {
				continue;
			}
			// The first scheme of the category is taken, and it is replaced only by the first one
			// flagged as default. With no default flag, the first scheme wins.
			if (found == null || (scheme.isDefaultScheme() && !found.isDefaultScheme())) {
				found = scheme;
			}
		}
		return found == null ? null : found.getName();
	}

	/** The name of the scheme of a unit project category that does or does not take fees on employer-supplied materials. */
	public String getDefaultCostTabScheme(String spec, boolean includeJG) {
		for (CostTabScheme scheme : getCostTabSchemes()) {
			// The first scheme with the wanted flag wins. If none has it, the choice falls back to
			// the default scheme of the category.
			if (same(spec, scheme.getSpec()) && scheme.isIncludeJG() == includeJG) {
				return scheme.getName();
			}
		}
		return getDefaultCostTabScheme(spec);
	}

	private static boolean same(String a, String b) {
		// Null and the empty string count as the same category.
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
