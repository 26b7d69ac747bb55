/*
 * Holds a name and an ordered list of condition sets. The list is created on first access if it is
 * null, and add appends without checking for duplicates.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

/** A named list of condition sets, as read from a condition file (e.g. Materials/ConcreteCond.cnd). */
public class CondSetList {

	private String name;
	private List<CondSet> condSetList = new ArrayList<CondSet>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CondSet> getCondSetList() {
		if (condSetList == null) {
			condSetList = new ArrayList<CondSet>();
		}
		return condSetList;
	}

	public void add(CondSet condSet) {
		getCondSetList().add(condSet);
	}
}
