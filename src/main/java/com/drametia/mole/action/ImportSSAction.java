/*
 * Routes the import of an .ss or .ss2 exchange file by the active perspective. The shell
 * perspective gets ImportSSFileProjectDialog; any other perspective runs ImportSSProjectAction
 * with no preset path.
 */
package com.drametia.mole.action;

import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.mole.molemanager.filemanage.action.ImportSSProjectAction;
import com.drametia.mole.molemanager.ui.action.dialog.ImportSSFileProjectDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Perspective;

/**
 * @description：导入海迈爽算交互文件
 */
public class ImportSSAction implements IWorkbenchWindowActionDelegate {
	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		Perspective activePerspective = PerspectiveInternalUtil.getActivePerspective();
		// Unlike the .sl import, there is no 64-bit check here. ImportSSProjectAction instead
		// narrows its file filter to .ss2 on such systems.
		if ("com.drametia.atom.shell.atomshellperspective".equalsIgnoreCase(activePerspective.getDesc().getId())) {
			final ImportSSFileProjectDialog importSSFileProjectDialog = new ImportSSFileProjectDialog(
					ShellUtils.getActiveShell());
			importSSFileProjectDialog.open();
		} else {
			ImportSSProjectAction importSSProjectAction = new ImportSSProjectAction();
			// The no-argument action starts without a path, so its run opens the file chooser.
			importSSProjectAction.run();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}
}
