/*
 * For every Quota child of a unit project, reassembles its cost tables from the project's cost
 * quota with no scheme name and marks it uncalculated. Nothing is done when the unit, the project
 * or its cost quota is missing.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostTabAssembler;

/** Resets what a unit project's quotas take from its fee settings after the settings changed. */
public class UnitProjectSwitchSpecDealer {

	public static void resetQuotaFeeSetting(UnitProject unitProject, Project project) {
		if (unitProject == null || project == null || project.getCostQuota() == null) {
			return;
		}
		for (Quota quota : unitProject.getChildrenByClass(Quota.class)) {
			CostTabAssembler.assemble(quota, project.getCostQuota(), null);
			quota.setCalced(false);
		}
	}
}
