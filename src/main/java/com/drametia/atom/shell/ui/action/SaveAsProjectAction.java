/*
 * Asks for a new file for the active project and saves it there through the manager. askSavePath,
 * shared with SaveAsTemplateAction, runs the save dialog and adds the extension when it is
 * missing. If the helper's save path becomes the target, the changed mark and the window title
 * follow it.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.listener.ProjectViewUIListener;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 另存为: saves the active project under a file the user chooses and goes on editing that file. */
public class SaveAsProjectAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.saveas";

	public void run(IAction action) {
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = manager.getActiveProjectHelper();
		if (helper == null || helper.getCurPrjDataModel() == null) {
			return;
		}
		// The offered name and folder come from the project's current file.
		File current = helper.getCurPrjDataModel().getSavePath();
		String path = askSavePath("工程另存为", current.getName(), current.getParent(), FileExtension.FILE_EXTENSION,
				FileExtension.getFileFilterName());
		if (path == null) {
			return;
		}
		File target = new File(path);
		manager.saveAsProject(current, target);
		// The dirty mark and window title are updated only when the helper's save path is now the
		// target; otherwise the views are left alone.
		if (target.equals(helper.getCurPrjDataModel().getSavePath())) {
			ProjectViewUtils.setActiveDirty(helper.getProject().isDirty());
			ProjectViewUIListener.setWindowTitle(ShellUtils.getAppShell());
		}
	}

	/** The file the user chooses in a save dialog, with the extension added when missing; null when cancelled. */
	static String askSavePath(String title, String fileName, String folder, String extension, String filterName) {
		// The dialog opens with the given name and folder, filtered to files with the extension.
		FileDialog dialog = FileDialogCreator.getSaveDialog(ShellUtils.getActiveShell(), fileName, folder);
		dialog.setText(title);
		FileDialogCreator.setFilter(dialog, new String[] { "*" + extension }, new String[] { filterName });
		String path = dialog.open();
		// The test lowercases the chosen path, so with extension E a path already ending in E is
		// kept and any other gets E appended; a cancelled dialog returns null.
		if (path != null && !path.toLowerCase().endsWith(extension)) {
			path += extension;
		}
		return path;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
