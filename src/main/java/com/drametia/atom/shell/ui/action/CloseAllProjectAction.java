/*
 * Closes the open projects one by one through CloseProjectAction, stopping at the first one that
 * does not close.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 全部关闭: closes every open project (each changed one asked to be saved) and its view. */
public class CloseAllProjectAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.closeAllAction";

	public void run(IAction action) {
		doCloseAllProject();
	}

	/** False when the user cancelled at one project: it and the ones after it stay open. */
	public static boolean doCloseAllProject() {
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		for (ProjectHelper helper : manager.getProjectHelpers()) {
			// Projects are closed in the manager's order, and the first refusal ends the loop.
			if (!CloseProjectAction.closeProjectAndView(helper)) {
				return false;
			}
		}
		// Returns true only when the manager reports no open project left after all the closes.
		return manager.getOpenSize() == 0;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
