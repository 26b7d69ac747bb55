/*
 * needsUpdate decides whether updateCostQuota should run on a project.
 */
package com.drametia.mole.project.costquota.inf;

import com.drametia.atom.cost.business.project.Project;

public interface ICostQuotaUpdater {
	boolean needsUpdate(Project project, String version);
	void updateCostQuota(Project project);
}
