/*
 * Creates a new project from a template. The target folder is a fixed subfolder under the
 * workbench path, and it is created if missing. A ProjectDataModel carrying that path is handed to
 * NewProjectByTempAction, which is run at once.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.filemanage.action.NewProjectByTempAction;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 新建文件
 * 
 *
 */
public class CreateFromTemplateAction implements IWorkbenchWindowActionDelegate
{
	public static final String ID = "com.drametia.mole.molemanager.ui.action.createFromTemplateAction";	
	@Override
	public void dispose()
	{

	}

	@Override
	public void init(IWorkbenchWindow window)
	{

	}

	@Override
	public void run(IAction action)
	{
		// The folder name is appended straight to the workbench path with no separator added here.
		String filePath = SystemPathInfo.getWorkBenchPath()+"工程文件";
		File folder = new File(filePath);
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(filePath);
		NewProjectByTempAction createTemplate = new NewProjectByTempAction(pdm);
		createTemplate.run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{

	}
}
