/*
 * Returns the first non-null rule list whose name equals the given name; a null list, a null name
 * or no match gives null.
 */
package com.drametia.atom.core.costlib.rule;

import java.util.List;

/** Lookups over lists of rule lists. */
public class RuleUtil {

	public static RuleList getRuleListByName(List<RuleList> ruleLists, String name) {
		if (ruleLists == null || name == null) {
			return null;
		}
		for (RuleList ruleList : ruleLists) {
			if (ruleList != null && name.equals(ruleList.getName())) {
				return ruleList;
			}
		}
		return null;
	}
}
