/*
 * Asks for a template file for the active project and has the manager write the project's current
 * file there as a template.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 另存为模板: saves the active project as a template file (从模板新建 reads it), the project itself stays as it is. */
public class SaveAsTemplateAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.saveAsTempAction";

	public void run(IAction action) {
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = manager.getActiveProjectHelper();
		if (helper == null || helper.getCurPrjDataModel() == null) {
			return;
		}
		File current = helper.getCurPrjDataModel().getSavePath();
		// The default name is the project name plus the template extension, in the folder of the
		// project's file; dialog and extension handling are shared with SaveAsProjectAction.
		String path = SaveAsProjectAction.askSavePath("另存为模板", helper.getProject().getName() + FileExtension.FILE_TEMP_EXTEND,
				current.getParent(), FileExtension.FILE_TEMP_EXTEND, "工程模板(*" + FileExtension.FILE_TEMP_EXTEND + ")");
		if (path == null) {
			return;
		}
		// Nothing in the views, the changed mark or the window title is touched afterwards.
		manager.saveAsTemplate(current, new File(path));
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
