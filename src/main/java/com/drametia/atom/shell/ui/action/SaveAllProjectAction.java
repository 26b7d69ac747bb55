/*
 * Saves all open projects through the manager, then updates each detail view's changed mark.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 全部保存: saves every open project that is not read-only. */
public class SaveAllProjectAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.saveAllAction";

	public void run(IAction action) {
		ProjectHelperManager.getInstance().saveAllProject();
		// Each mark follows its project's dirty state after saving, so a project left unsaved
		// stays marked; views without a project are skipped.
		for (ProjectDetailView view : ProjectViewUtils.getProjectDetailViews()) {
			if (view.getProject() != null) {
				view.setDirty(view.getProject().isDirty());
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
