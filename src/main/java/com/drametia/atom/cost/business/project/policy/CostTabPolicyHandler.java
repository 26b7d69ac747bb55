/*
 * Holds the CostTabPolicyAdjust entries of one policy file and runs each over the tables that
 * PolicyTabs.allTabs picks for its cost table type.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;

/** The cost table changes of the applied policy files. */
public class CostTabPolicyHandler implements IPolicyTypeHandle {

	private List<CostTabPolicyAdjust> adjusts = new ArrayList<CostTabPolicyAdjust>();

	public List<CostTabPolicyAdjust> getAdjusts() {
		if (adjusts == null) {
			adjusts = new ArrayList<CostTabPolicyAdjust>();
		}
		return adjusts;
	}

	public List<CostTabPolicyAdjust> getAdjustsByCostTabType(String type) {
		List<CostTabPolicyAdjust> result = new ArrayList<CostTabPolicyAdjust>();
		for (CostTabPolicyAdjust adjust : getAdjusts()) {
			// A null type gives an empty list.
			if (type != null && type.equals(adjust.getCostTabType())) {
				result.add(adjust);
			}
		}
		return result;
	}

	/** Makes the changes in the cost quota's tables, and in the project's own tables too when asked. */
	public void applyToCostQuota(Project project, boolean withProject) {
		for (CostTabPolicyAdjust adjust : getAdjusts()) {
			for (CostTab tab : PolicyTabs.allTabs(project, adjust.getCostTabType(), withProject)) {
				adjust.applyTo(tab);
			}
		}
	}

	/**
	 * apply passes true, so the project's own tables are changed along with the cost quota's.
	 */
	public void apply(Project project) {
		applyToCostQuota(project, true);
	}

	public void undo(Project project) {
		List<CostTabPolicyAdjust> list = getAdjusts();
		// Undo walks the adjusts last to first and always passes true, reaching the same tables as
		// apply.
		for (int i = list.size() - 1; i >= 0; i--) {
			CostTabPolicyAdjust adjust = list.get(i);
			for (CostTab tab : PolicyTabs.allTabs(project, adjust.getCostTabType(), true)) {
				adjust.undoFrom(tab);
			}
		}
	}
}
