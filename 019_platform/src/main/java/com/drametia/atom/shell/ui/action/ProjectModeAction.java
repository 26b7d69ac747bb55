package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/** A check-box action that switches the active project into or out of a mode, then marks it changed and refreshes its views. */
public abstract class ProjectModeAction extends Action {

	protected ProjectModeAction(String text, String id) {
		super(text, IAction.AS_CHECK_BOX);
		setId(id);
	}

	@Override
	public void run() {
		Project project = ProjectViewUtils.getActiveProject();
		if (project == null) {
			setChecked(false);
			return;
		}
		switchMode(project, isChecked());
		ProjectViewUtils.setActiveDirty(true);
		ProjectViewUtils.refreshViewsExceptReport();
	}

	protected abstract void switchMode(Project project, boolean on);
}
