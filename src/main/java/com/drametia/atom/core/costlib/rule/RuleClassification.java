/*
 * Collects the rules for one code through addTmpRule. combinRules then keeps one of each distinct
 * rule, as judged by RuleClassificationUtil.isRuleSame. getRuleList stays empty until combinRules
 * runs.
 */
package com.drametia.atom.core.costlib.rule;

import java.util.ArrayList;
import java.util.List;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/** The rules of one fee code gathered from every unit type, to find whether all types share one rule. */
public class RuleClassification {

	private String code;
	private String name;
	private Tuples<String, Rule> tmpRules = Tuples.create();
	private List<Rule> ruleList = new ArrayList<Rule>();

	public RuleClassification(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void addTmpRule(String unitType, Rule rule) {
		tmpRules.add(unitType, rule);
	}

	/**
	 * The list is rebuilt on every call. The first rule of each identical group is kept, so a size
	 * of one means all gathered rules match.
	 */
	public void combinRules() {
		ruleList = new ArrayList<Rule>();
		for (Tuple<String, Rule> tuple : tmpRules) {
			Rule rule = tuple.right();
			boolean found = false;
			for (Rule known : ruleList) {
				if (RuleClassificationUtil.isRuleSame(known, rule)) {
					found = true;
					break;
				}
			}
			if (!found) {
				ruleList.add(rule);
			}
		}
	}

	public List<Rule> getRuleList() {
		return ruleList;
	}
}
