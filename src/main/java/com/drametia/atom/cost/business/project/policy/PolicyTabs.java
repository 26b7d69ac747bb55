/*
 * Collects the cost tables of one type that a policy change should reach. These are the cost
 * quota's tables, plus, when asked, the tables held by the project's StepCost, SpecListing and
 * UnitProject children.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;

/** The cost tables of a type that a policy changes: the cost quota's and the project's own. */
class PolicyTabs {

	static final String SPECLISTING = "SpecListing";

	static final String STEPCOST = "StepCost";

	static List<CostTab> quotaTabs(Project project, String type) {
		CostQuota costQuota = project.getCostQuota();
		// Returns a copied list, so callers can add to it without changing the cost quota's list.
		// Without a cost quota the list is empty.
		return costQuota == null ? new ArrayList<CostTab>() : new ArrayList<CostTab>(costQuota.getCostTabs(type));
	}

	static List<CostTab> projectTabs(Project project, String type) {
		List<CostTab> result = new ArrayList<CostTab>();
		// StepCost types take only the StepCost tables and skip SpecListings and UnitProjects.
		if (STEPCOST.equals(type)) {
			for (StepCost stepCost : project.getChildrenByClass(StepCost.class)) {
				if (stepCost.getCostTab() != null) {
					result.add(stepCost.getCostTab());
				}
			}
			return result;
		}
		for (SpecListing spec : project.getChildrenByClass(SpecListing.class)) {
			// SpecListing takes every table of each child. Any other type is used as a table code,
			// and only children that have a table with that code add one.
			if (SPECLISTING.equals(type)) {
				result.addAll(spec.getCostTabList());
			} else {
				CostTab tab = spec.getCostTabByCode(type);
				if (tab != null) {
					result.add(tab);
				}
			}
		}
		for (UnitProject unit : project.getChildrenByClass(UnitProject.class)) {
			if (SPECLISTING.equals(type)) {
				result.addAll(unit.getCostTabList());
			} else {
				CostTab tab = unit.getCostTabByCode(type);
				if (tab != null) {
					result.add(tab);
				}
			}
		}
		return result;
	}

	static List<CostTab> allTabs(Project project, String type, boolean withProject) {
		// Quota tables come first, then the project's tables.
		List<CostTab> result = quotaTabs(project, type);
		if (withProject) {
			result.addAll(projectTabs(project, type));
		}
		return result;
	}
}
