/*
 * Opens a CostItemSearchDialog, built with the argument 4, when an active project exists;
 * otherwise the action does nothing.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 校对项目
 */
public class CheckProjectAction implements IWorkbenchWindowActionDelegate {
	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		Project project = ProjectViewUtils.getActiveProject();
		// The project serves only as a guard and is not handed to the dialog.
		if (project != null) {
			CostItemSearchDialog cpDialog = new CostItemSearchDialog(4);
			cpDialog.open();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
