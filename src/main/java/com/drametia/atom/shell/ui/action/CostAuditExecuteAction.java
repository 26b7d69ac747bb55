/*
 * A ProjectModeAction that builds the audit figures for the project and then sets its auditing
 * flag.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;

/** 审核模式: switches the active project into or out of auditing; entering gives every item its audit figures. */
public class CostAuditExecuteAction extends ProjectModeAction {

	public static final String ID = "com.drametia.atom.shell.CostAuditExecuteAction";

	public CostAuditExecuteAction() {
		super("审核", ID);
	}

	@Override
	protected void switchMode(Project project, boolean on) {
		if (on) {
			// Figures are built before the flag is set, so the project is in auditing only once
			// its items have them; leaving auditing only clears the flag.
			assignAuditData(project);
		}
		project.setInAuditing(on);
	}

	/**
	 * A null project does nothing; otherwise item and then material audit data are built through
	 * CostAuditManager.
	 */
	public static void assignAuditData(Project project) {
		if (project == null) {
			return;
		}
		CostAuditManager manager = CostAuditManager.getInstance();
		manager.buildAuditItem(project, true);
		manager.buildMaterialAuditItem(project);
	}
}
