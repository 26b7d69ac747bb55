package com.drametia.atom.shell.frame.views.listener;

import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Follows the project detail views: activating one makes its project the active one, and the
 * window title names the active project's file.
 */
public class ProjectViewUIListener implements IPartListener2 {

	private static String baseTitle;

	public static void setWindowTitle(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		if (baseTitle == null) {
			String text = shell.getText();
			int index = text.indexOf(" - ");
			baseTitle = index >= 0 ? text.substring(0, index) : text;
		}
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if (helper == null || helper.getCurPrjDataModel() == null) {
			shell.setText(baseTitle);
			return;
		}
		StringBuilder title = new StringBuilder(baseTitle).append(" - ").append(helper.getCurPrjDataModel().getPath());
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
		if (index >= 0 && ProjectHelperManager.getInstance().getProjectHelper(index) != null) {
			ProjectHelperManager.getInstance().setActiveProjectBrfID(index);
		}
		setWindowTitle(part.getSite().getShell());
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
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
