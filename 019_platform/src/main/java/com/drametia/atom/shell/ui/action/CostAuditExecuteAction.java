package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/** 审核模式: switches the active project into or out of auditing; entering gives every item its audit figures. */
public class CostAuditExecuteAction extends Action {

	public static final String ID = "com.drametia.atom.shell.CostAuditExecuteAction";

	public CostAuditExecuteAction() {
		super("审核", IAction.AS_CHECK_BOX);
		setId(ID);
	}

	@Override
	public void run() {
		Project project = ProjectViewUtils.getActiveProject();
		if (project == null) {
			setChecked(false);
			return;
		}
		if (isChecked()) {
			assignAuditData(project);
		}
		project.setInAuditing(isChecked());
		ProjectViewUtils.setActiveDirty(true);
		ProjectViewUtils.refreshViewsExceptReport();
	}

	public static void assignAuditData(Project project) {
		if (project == null) {
			return;
		}
		CostAuditManager manager = CostAuditManager.getInstance();
		manager.buildAuditItem(project, true);
		manager.buildMaterialAuditItem(project);
	}
}
