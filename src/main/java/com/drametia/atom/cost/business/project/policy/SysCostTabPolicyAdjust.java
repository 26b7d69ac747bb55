/*
 * Holds the whole cost tables of one type that a policy file supplies, matched by table name.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** Whole cost tables of one type (StepCost, ZLJE, QT ...) that a policy file puts in place of the cost quota's tables of the same names. */
public class SysCostTabPolicyAdjust {

	private String type;

	/**
	 * Each table replaces the cost quota table of the same type and name.
	 */
	private List<CostTab> costTabs = new ArrayList<CostTab>();

	public SysCostTabPolicyAdjust() {
	}

	public SysCostTabPolicyAdjust(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<CostTab> getCostTabs() {
		if (costTabs == null) {
			costTabs = new ArrayList<CostTab>();
		}
		return costTabs;
	}
}
