/*
 * Base for check-box modes of the active project. A subclass supplies switchMode. run calls it
 * with the new checked state, marks the active project changed and refreshes the views other than
 * the report.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** A check-box action (or the toggle menu item it stands behind) that switches the active project into or out of a mode, then marks it changed and refreshes its views. */
public abstract class ProjectModeAction extends Action implements IWorkbenchWindowActionDelegate {

	protected ProjectModeAction(String text, String id) {
		super(text, IAction.AS_CHECK_BOX);
		setId(id);
	}

	@Override
	public void run() {
		// Without an active project the box goes back to unchecked, and nothing is marked or
		// refreshed.
		Project project = ProjectViewUtils.getActiveProject();
		if (project == null) {
			setChecked(false);
			return;
		}
		// isChecked already holds the state after the click, so it is the mode to switch into.
		switchMode(project, isChecked());
		ProjectViewUtils.setActiveDirty(true);
		ProjectViewUtils.refreshViewsExceptReport();
	}

	protected abstract void switchMode(Project project, boolean on);

	public void run(IAction action) {
		// The menu's action carries the state: it is copied in, run, then copied back, so a revert
		// made in run shows on the menu too.
		setChecked(action.isChecked());
		run();
		action.setChecked(isChecked());
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
