/*
 * Starts a new project in a folder, and the folder is created if it is missing. The folder comes
 * from the constructor argument; when that is empty it is the default work catalog.
 * NewProjectAction does the actual creation.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.molemanager.filemanage.action.NewProjectAction;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class NewFileAction implements IWorkbenchWindowActionDelegate
{
	public static final String ID = "com.drametia.atom.shell.newfileAction";
	// 文件路径
	private String filePath;

	public NewFileAction()
	{
	}

	public NewFileAction(String filePath)
	{	
		this.filePath = filePath;
	}

	public void dispose()
	{

	}

	public void init(IWorkbenchWindow window)
	{

	}

	public void run(IAction action)
	{
		run();
	}

	public void run()
	{
		// The empty-path fallback means the no-argument constructor works with the default
		// catalog.
		if (StringUtil.isEmpty(filePath))
		{
			filePath = SystemPathInfo.getDefaultWorkCatalog();
		}
		// If even the default catalog is empty, no project is created.
		if (StringUtil.isEmpty(filePath))
		{
			return;
		}

		File file = new File(filePath);

		if (!FileUtil.directoryExist(filePath))
		{
			file.mkdirs();
		}

		NewProjectAction projectAction = new NewProjectAction(filePath);
		projectAction.run();
		// The path is cleared after each run, so a later run on the same instance falls back to
		// the default catalog.
		filePath = null;
	}

	public void selectionChanged(IAction action, ISelection selection)
	{

	}

}
