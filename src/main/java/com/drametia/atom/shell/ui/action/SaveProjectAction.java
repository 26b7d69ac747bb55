/*
 * Saves the active project and clears its changed mark when the save succeeds.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 保存: saves the active project to its file. */
public class SaveProjectAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.saveAction";

	public void run(IAction action) {
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		// The mark is cleared only for an active project whose save reported success; a failed
		// save leaves it marked.
		if (helper != null && ProjectHelperManager.getInstance().saveProject(helper)) {
			ProjectViewUtils.setActiveDirty(false);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
