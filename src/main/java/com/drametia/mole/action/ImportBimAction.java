/*
 * Routes a .bqe import by the active perspective. In the shell perspective it opens the
 * project-import dialog; anywhere else it runs ImportBimProjectAction, which asks for the file
 * itself.
 */
package com.drametia.mole.action;

import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.mole.molemanager.filemanage.action.ImportBimProjectAction;
import com.drametia.mole.molemanager.ui.action.dialog.ImportBimFileProjectDilaog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Perspective;

/**
 * @description：导入海迈BIM文件
 */
public class ImportBimAction implements IWorkbenchWindowActionDelegate {
	/**
	 * No window state is kept, so init, selectionChanged and dispose are empty.
	 */
	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		Shell shell = ShellUtils.getActiveShell();
		Perspective activePerspective = PerspectiveInternalUtil.getActivePerspective();
		// The id match ignores case. The no-argument ImportBimProjectAction below is given no
		// path, so its run opens a file chooser when the inherited path is empty.
		if ("com.drametia.atom.shell.atomshellperspective".equalsIgnoreCase(activePerspective.getDesc().getId())) {
			ImportBimFileProjectDilaog importBimFileProjectDilaog = new ImportBimFileProjectDilaog(
					shell);
			importBimFileProjectDilaog.open();
		} else {
			ImportBimProjectAction importBimProjectAction = new ImportBimProjectAction();
			importBimProjectAction.run();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}
}
