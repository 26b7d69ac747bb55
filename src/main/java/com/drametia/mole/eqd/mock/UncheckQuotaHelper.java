/*
 * Subclasses QuotaHelper so that incUnuseQuotaDBUsage always returns true for any argument,
 * without running the parent's quota logic.
 */
package com.drametia.mole.eqd.mock;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaHelper;

public class UncheckQuotaHelper extends QuotaHelper {

	public UncheckQuotaHelper(Project project) {
		super(project);
	}

	@Override
	public boolean incUnuseQuotaDBUsage(String cloudSpeicalt) {
		return true;
	}

}
