/*
 * getOverallRules groups every unit type's rules by code and counts how many unit types contain
 * each code. It returns one rule per code that occurs in every type with identical rules
 * everywhere. compare decides identity by walking two trees branch by branch.
 */
package com.drametia.atom.core.costlib.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/** Compares rules across unit types and finds the rules all unit types share. */
public class RuleClassificationUtil {

	public static List<Rule> getOverallRules(Tuples<String, List<RuleList>> ruleMap) {
		List<Rule> result = new ArrayList<Rule>();
		if (ruleMap == null) {
			return result;
		}
		Map<String, RuleClassification> byCode = new LinkedHashMap<String, RuleClassification>();
		Map<String, Integer> typeCount = new LinkedHashMap<String, Integer>();
		int types = 0;
		// A unit type with a null list still counts, so in that case no code can reach the total.
		for (Tuple<String, List<RuleList>> tuple : ruleMap) {
			types++;
			List<String> seen = new ArrayList<String>();
			if (tuple.right() == null) {
				continue;
			}
			for (RuleList ruleList : tuple.right()) {
				for (Rule rule : ruleList.getItems()) {
					RuleClassification classification = byCode.get(rule.getCode());
					if (classification == null) {
						classification = new RuleClassification(rule.getCode(), rule.getName());
						byCode.put(rule.getCode(), classification);
					}
					classification.addTmpRule(tuple.left(), rule);
					// A code repeated within one type counts once for that type, but each of its
					// rules is still added. Example: if types T1 and T2 both give F the same rule,
					// F is returned; G only in T1 counts 1 of 2 and is dropped.
					if (!seen.contains(rule.getCode())) {
						seen.add(rule.getCode());
						Integer count = typeCount.get(rule.getCode());
						typeCount.put(rule.getCode(), Integer.valueOf(count == null ? 1 : count.intValue() + 1));
					}
				}
			}
		}
		for (Map.Entry<String, RuleClassification> entry : byCode.entrySet()) {
			if (typeCount.get(entry.getKey()).intValue() != types) {
				continue;
			}
			RuleClassification classification = entry.getValue();
			classification.combinRules();
			if (classification.getRuleList().size() == 1) {
				result.add(classification.getRuleList().get(0));
			}
		}
		return result;
	}

	/**
	 * Compares codes, names and branch shape but not value or defValue, so two trees with
	 * different conclusions can still be equal.
	 */
	public static boolean isRuleEqule(Rule a, Rule b) {
		return compare(a, b, false);
	}

	public static boolean isRuleSame(Rule a, Rule b) {
		return compare(a, b, true);
	}

	/**
	 * Branches are compared by position, so the same branches in another order don't match.
	 */
	private static boolean compare(Rule a, Rule b, boolean withValues) {
		if (a == null || b == null) {
			return a == b;
		}
		if (!same(a.getCode(), b.getCode()) || !same(a.getName(), b.getName())) {
			return false;
		}
		if (withValues && (!same(a.getValue(), b.getValue()) || !same(a.getDefValue(), b.getDefValue()))) {
			return false;
		}
		if (a.branchSize() != b.branchSize()) {
			return false;
		}
		for (int i = 0; i < a.branchSize(); i++) {
			if (!compare(a.getBranch(i), b.getBranch(i), withValues)) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
