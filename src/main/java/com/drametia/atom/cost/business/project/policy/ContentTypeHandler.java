/*
 * Turns the three kinds of change in a policy file into handlers. These are stored under the
 * file's name in the CostTabAdjustHandler of the project's executor.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.project.Project;

/** Builds, for a policy file, the handlers of the changes it makes and registers them with the project's executor. */
public class ContentTypeHandler {

	/** Replaces the file's registered handlers by new ones built from the file. */
	public void buildAdjustHandler(Project project, PolicyFile file) {
		if (file == null) {
			return;
		}
		CostTabAdjustHandler adjustHandler = project.getExecutor().getCostTabAdjustHandler();
		// The file's old handlers are dropped without being undone, so rebuilding does not revert
		// changes already made to tables.
		adjustHandler.remove(file.getName());
		// Each non-empty kind adds one handler, so a file can register up to three under its name,
		// in this order.
		if (!file.getCostTabAdjusts().isEmpty()) {
			CostTabPolicyHandler handler = new CostTabPolicyHandler();
			handler.getAdjusts().addAll(file.getCostTabAdjusts());
			adjustHandler.add(file.getName(), handler);
		}
		if (!file.getSysCostTabAdjusts().isEmpty()) {
			SysCostTabPolicyHandler handler = new SysCostTabPolicyHandler();
			handler.getAdjusts().addAll(file.getSysCostTabAdjusts());
			adjustHandler.add(file.getName(), handler);
		}
		if (!file.getFeeRates().isEmpty()) {
			FeeRateTypeHandler handler = new FeeRateTypeHandler();
			handler.getBackups().addAll(file.getFeeRates());
			adjustHandler.add(file.getName(), handler);
		}
	}
}
