/*
 * Closes a project and hides its detail views. The save question comes first: closeProjectAndView
 * calls closeProject, which calls askToSave. Views are hidden only once the manager has closed the
 * project. Each step returns false to stop the chain, which CloseAllProjectAction also relies on.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 关闭: closes the active project and its view, asking first to save it when it has changed. */
public class CloseProjectAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.closeAction";

	public void run(IAction action) {
		// With no active project the helper is null, and nothing closes.
		closeProjectAndView(ProjectHelperManager.getInstance().getActiveProjectHelper());
	}

	/** Closes the project and hides its view; false when the user cancelled or the save failed (it stays open). */
	public static boolean closeProjectAndView(ProjectHelper helper) {
		// The index is read before the close; views are then matched by the index the project had
		// while it was open.
		int index = ProjectHelperManager.getInstance().getProjectHelperIndex(helper);
		if (!closeProject(helper)) {
			return false;
		}
		for (ProjectDetailView view : ProjectViewUtils.getProjectDetailViews()) {
			if (view.getProjectIndex() == index) {
				// Every view with that index is hidden, not only the first.
				view.getSite().getPage().hideView(view);
			}
		}
		return true;
	}

	/** Closes the project; false when the user cancelled or the save failed (it stays open). */
	public static boolean closeProject(ProjectHelper helper) {
		if (helper == null) {
			// A null helper counts as already closed.
			return true;
		}
		if (!askToSave(helper)) {
			return false;
		}
		// The manager closes the project only after askToSave agreed.
		ProjectHelperManager.getInstance().closeProject(helper);
		return true;
	}

	/** Asks 是/否/取消 for a changed project; 是 saves it. False when cancelled or the save failed. */
	private static boolean askToSave(ProjectHelper helper) {
		Project project = helper.getProjectNoCreate();
		// No project loaded, no change, or a read-only project means no question, and the project
		// closes at once.
		if (project == null || !project.isDirty() || helper.isReadOnly()) {
			return true;
		}
		MessageDialog dialog = new MessageDialog(ShellUtils.getActiveShell(), "保存工程", null,
				String.format("工程【%s】已修改，是否保存？", project.getName()), MessageDialog.QUESTION,
				new String[] { "是", "否", "取消" }, 0);
		int answer = dialog.open();
		// Answer 0 (是) lets the save result decide; 1 (否) closes without saving; any other answer,
		// such as 取消, gives false.
		if (answer == 0) {
			return ProjectHelperManager.getInstance().saveProject(helper);
		}
		return answer == 1;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
