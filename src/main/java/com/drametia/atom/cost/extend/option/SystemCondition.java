/*
 * Keeps a process-wide registry of condition set lists by group name, synchronized on the class.
 * Adding under a name already present replaces the earlier list, and a name never added reads as
 * null.
 */
package com.drametia.atom.cost.extend.option;

import com.drametia.atom.core.costlib.condition.CondSetList;

import java.util.HashMap;
import java.util.Map;

/** Condition set lists the program loads at start (砼换算 …), by group name. */
public class SystemCondition {

	private static final Map<String, CondSetList> CONDITION_SET_LISTS = new HashMap<String, CondSetList>();

	public static synchronized void addConditionSetList(String name, CondSetList condSetList) {
		CONDITION_SET_LISTS.put(name, condSetList);
	}

	public static synchronized CondSetList getConditionSetList(String name) {
		return CONDITION_SET_LISTS.get(name);
	}
}
