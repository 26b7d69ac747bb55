/*
 * One instance listens both to workbench parts and to project events. Activating a detail view
 * makes its project active and sets the save, close and audit actions, and the window title is
 * rewritten on every activation. Closing a view closes its project later on the UI thread, while a
 * CLOSE event from the manager hides any view whose project is gone. The window title is taken
 * once into baseTitle, and the active project's path is appended after " - ".
 */
package com.drametia.atom.shell.frame.views.listener;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CloseProjectAction;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.ui.util.ActionOperation;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

/**
 * Follows the project detail views: activating one makes its project the active one (its save
 * and close actions enabled, 审核 ticked as it stands), closing one closes its project, a closed
 * project's view closes, and the window title names the active project's file.
 */
public class ProjectViewUIListener implements IPartListener2, IPrjEventListener {

	/**
	 * The window title without any project suffix, taken from the first shell seen and kept for
	 * the rest of the run.
	 */
	private static String baseTitle;

	public static void setWindowTitle(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		if (baseTitle == null) {
			String text = shell.getText();
			// Cuts off a suffix that is already present, so "App - a.prj" gives "App"; a title
			// without " - " is taken whole.
			int index = text.indexOf(" - ");
			baseTitle = index >= 0 ? text.substring(0, index) : text;
		}
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		// With no active project, or no data model, the bare title is restored.
		if (helper == null || helper.getCurPrjDataModel() == null) {
			shell.setText(baseTitle);
			return;
		}
		StringBuilder title = new StringBuilder(baseTitle).append(" - ").append(helper.getCurPrjDataModel().getPath());
		// For example, a read-only project shows as "App - a.prj [只读]".
		if (helper.isReadOnly()) {
			title.append(" [只读]");
		}
		shell.setText(title.toString());
	}

	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (!(part instanceof ProjectDetailView)) {
			return;
		}
		int index = ((ProjectDetailView) part).getProjectIndex();
		// A view whose index matches no open project changes nothing but the title.
		if (index >= 0 && ProjectHelperManager.getInstance().getProjectHelper(index) != null) {
			ProjectHelperManager.getInstance().setActiveProjectBrfID(index);
			ActionOperation.setSaveAction(true);
			ActionOperation.setCloseAction(true);
			IAction audit = ActionInternalUtil.getAction(CostAuditExecuteAction.ID);
			if (audit != null) {
				// The audit item is ticked to show the state of the project just made active.
				audit.setChecked(ProjectHelperManager.getInstance().getActiveProject().isInAuditing());
			}
		}
		setWindowTitle(part.getSite().getShell());
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	/** Closing a project's view closes the project (asked to be saved when changed) once the view is gone. */
	public void partClosed(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (!(part instanceof ProjectDetailView)) {
			return;
		}
		// The index is read now, while the view can still answer. The project is closed
		// afterwards, outside this part listener call.
		final int index = ((ProjectDetailView) part).getProjectIndex();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				ProjectHelper helper = index < 0 ? null : ProjectHelperManager.getInstance().getProjectHelper(index);
				if (helper != null) {
					CloseProjectAction.closeProject(helper);
				}
				setWindowTitle(ShellUtils.getAppShell());
			}
		});
	}

	/** A project closed without its view (by the launcher, say) takes its view with it; with none left open, save and close are off. */
	public void trigger(Project prj, ProjectEvent eventType) {
		// Only CLOSE events are handled, and none are handled once the workbench has stopped.
		if (eventType != ProjectEvent.CLOSE || !PlatformUI.isWorkbenchRunning()) {
			return;
		}
		// syncExec runs the view work on the UI thread even when the event comes from another
		// thread, and the caller waits until it is done.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				for (ProjectDetailView view : ProjectViewUtils.getProjectDetailViews()) {
					// A view whose index no longer finds a project is hidden.
					if (view.getProject() == null) {
						view.getSite().getPage().hideView(view);
					}
				}
				if (ProjectHelperManager.getInstance().getOpenSize() == 0) {
					ActionOperation.setSaveAction(false);
					ActionOperation.setCloseAction(false);
				}
			}
		});
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}
}
