/*
 * Groups CostTabPolicy changes for one cost table type and a name filter. Apply runs them in list
 * order and undo in reverse, so each change is taken back from the state it left.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** The changes a policy file makes to the cost tables of one type; name lists the tables ("a|b"), none for all. */
public class CostTabPolicyAdjust {

	private String name;

	private String costTabType;

	private List<CostTabPolicy> adjusts = new ArrayList<CostTabPolicy>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCostTabType() {
		return costTabType;
	}

	public void setCostTabType(String costTabType) {
		this.costTabType = costTabType;
	}

	public List<CostTabPolicy> getAdjusts() {
		if (adjusts == null) {
			adjusts = new ArrayList<CostTabPolicy>();
		}
		return adjusts;
	}

	/** Whether the table is one this adjustment names. */
	public boolean matches(CostTab tab) {
		if (name == null || name.trim().length() == 0) {
			return true;
		}
		// Name parts split on "|" must equal a table's name or code exactly. E.g. "a|b" matches
		// tables named or coded a or b, but not "ab".
		for (String part : name.split("\\|")) {
			if (part.equals(tab.getName()) || part.equals(tab.getCode())) {
				return true;
			}
		}
		return false;
	}

	public void applyTo(CostTab tab) {
		if (!matches(tab)) {
			return;
		}
		for (CostTabPolicy policy : getAdjusts()) {
			policy.applyTo(tab);
		}
	}

	public void undoFrom(CostTab tab) {
		if (!matches(tab)) {
			return;
		}
		List<CostTabPolicy> policies = getAdjusts();
		for (int i = policies.size() - 1; i >= 0; i--) {
			policies.get(i).undoFrom(tab);
		}
	}
}
