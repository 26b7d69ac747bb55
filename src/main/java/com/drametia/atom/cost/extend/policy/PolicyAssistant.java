/*
 * Replaces each policy file a project has applied with the copy of the same name shipped for its
 * cost quota, keeping the applied copy when no shipped one exists. That list is then used to tell
 * whether any policy touches the JGTJJJ fee code.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;

import java.util.ArrayList;
import java.util.List;

/** Helpers over a project's applied policy files. */
public class PolicyAssistant {

	public static final String JGTJJJ_CODE = "JGTJJJ";

	/**
	 * Null entries are dropped and a null list gives an empty list; with no factory for the quota,
	 * every file is returned as given.
	 */
	public static List<PolicyFile> getIntactFiles(String costQuotaName, List<PolicyFile> files) {
		List<PolicyFile> result = new ArrayList<PolicyFile>();
		if (files == null) {
			return result;
		}
		PolicySourceFactory factory = PolicySourceFactory.get(costQuotaName);
		for (PolicyFile file : files) {
			if (file == null) {
				continue;
			}
			PolicyFile source = factory == null ? null : factory.getPolicyByName(file.getName());
			result.add(source == null ? file : source);
		}
		return result;
	}

	public static boolean hasJGTJJJ(Project project) {
		PolicyExecutor executor = project.getExecutor();
		if (executor == null) {
			return false;
		}
		// The shipped copy is checked in preference to the one stored with the project.
		for (PolicyFile file : getIntactFiles(project.getCostQuotaName(), executor.getLastPolicyFiles())) {
			if (file.touchesFeeCode(JGTJJJ_CODE)) {
				return true;
			}
		}
		return false;
	}
}
