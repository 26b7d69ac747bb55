/*
 * Pairs, per fee code, the rules a policy sets with the rules they replaced, for one rate rule
 * list named by type. Codes keep their insertion order.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.LinkedHashMap;
import java.util.Map;

import com.drametia.atom.core.costlib.rule.Rule;

/** The fee rate rules a policy file sets in one rate rule list (type), by fee code, with the rules they replaced. */
public class FeeRateBackup {

	private String type;

	private Map<String, Rule> newRuleMap = new LinkedHashMap<String, Rule>();

	private Map<String, Rule> oldRuleMap = new LinkedHashMap<String, Rule>();

	/**
	 * Leaves type null, so getRuleListName gives null until setType is called.
	 */
	public FeeRateBackup() {
	}

	public FeeRateBackup(String type) {
		this.type = type;
	}

	/** The rate rule list name, optionally followed by "_" and a unit project category. */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Rule> getNewRuleMap() {
		if (newRuleMap == null) {
			newRuleMap = new LinkedHashMap<String, Rule>();
		}
		return newRuleMap;
	}

	public Map<String, Rule> getOldRuleMap() {
		if (oldRuleMap == null) {
			oldRuleMap = new LinkedHashMap<String, Rule>();
		}
		return oldRuleMap;
	}

	/** The rule list the rules belong to: the type up to "_". */
	public String getRuleListName() {
		if (type == null) {
			return null;
		}
		// Only the first "_" splits. E.g. type "R_U" gives "R", and type "R" gives "R".
		int index = type.indexOf('_');
		return index < 0 ? type : type.substring(0, index);
	}
}
