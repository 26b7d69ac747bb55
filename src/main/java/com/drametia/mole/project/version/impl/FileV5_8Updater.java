/*
 * Upgrades a project to file version 5.8 by rebuilding the cost table adjustment handler of the
 * project's policy executor. Projects without an executor are skipped.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 * 5.8更新：按最近使用的政策文件重建费用表调整处理
 */
public class FileV5_8Updater extends AbstractUpdater {
	private static final String VERSION = "5.8";

	public FileV5_8Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {

		PolicyExecutor executor = project.getExecutor();
		if (executor == null)
			return;
		// The executor's last policy files are passed, together with the project's cost quota
		// name, to PolicyAssistant.getIntactFiles, and its result drives the rebuild.
		executor.updateCostTabAdjustHandler(project, PolicyAssistant.getIntactFiles(project.getCostQuotaName(), project.getExecutor().getLastPolicyFiles()));
	}

}
