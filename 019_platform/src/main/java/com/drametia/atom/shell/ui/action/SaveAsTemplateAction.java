package com.drametia.atom.shell.ui.action;

import com.drametia.atom.constants.file.FileExtension;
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
		FileDialog dialog = FileDialogCreator.getSaveDialog(ShellUtils.getActiveShell(),
				helper.getProject().getName() + FileExtension.FILE_TEMP_EXTEND, current.getParent());
		dialog.setText("另存为模板");
		FileDialogCreator.setFilter(dialog, new String[] { "*" + FileExtension.FILE_TEMP_EXTEND },
				new String[] { "工程模板(*" + FileExtension.FILE_TEMP_EXTEND + ")" });
		String path = dialog.open();
		if (path == null) {
			return;
		}
		if (!path.toLowerCase().endsWith(FileExtension.FILE_TEMP_EXTEND)) {
			path += FileExtension.FILE_TEMP_EXTEND;
		}
		manager.saveAsTemplate(current, new File(path));
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
