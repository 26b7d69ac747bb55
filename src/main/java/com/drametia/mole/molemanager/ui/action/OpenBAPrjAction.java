/*
 * Opens an encrypted filing project (.ba). run(IAction) asks for a file; run() uses the path and
 * read-only flag given to the constructor. openFile decrypts the file through BAProjectHandler and
 * opens the decrypted copy with OpenFileAction. It then stamps the project parameters with an MD5
 * of the encrypted file and of the total-cost survey value, unlocks the file and marks the project
 * read-only. The window title and the recent-files list are updated last.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.frame.views.listener.ProjectViewUIListener;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.util.BAProjectHandler;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/** 
 * <p>Description: 打开备案工程</p> 
 * <p>ClassName: 类名: OpenBAPrjAction</p> 
 * 
 * 
 */
public class OpenBAPrjAction implements IWorkbenchWindowActionDelegate
{
	private String filePath;
	/**
	 * Defaults to true, so the dialog-driven path always opens read-only.
	 */
	private boolean readOnly = true;
	
	public OpenBAPrjAction()
	{
		
	}
	public OpenBAPrjAction(String filePath, boolean readOnly)
	{
		this.filePath = filePath;
		this.readOnly = readOnly;
	}

	/**
	 * 加密工程文件选择框
	 *
	 * @param title
	 * @param fileName
	 * @return
	 */
	public String openOpenDialog(String title, String fileName)
	{
		FileDialog openDialog = new FileDialog(ShellUtils.getActiveShell(), SWT.OPEN);
		openDialog.setText(title);
		openDialog.setFileName(fileName);
		String[] filterNames = new String[] { "备案工程文件" };
		String[] filterExts = new String[] { "*.ba" };
		openDialog.setFilterNames(filterNames);
		openDialog.setFilterExtensions(filterExts);
		openDialog.setOverwrite(true);
		// Returns null when the user cancels, which openFile treats as nothing to open.
		return openDialog.open();
	}
	
	public void run(IAction action)
	{
		// This local path shadows the field, so dialog opens never touch the constructor's path.
		String filePath = openOpenDialog("打开海迈备案工程文件", "");
		openFile(filePath);
		
	}
	
	public void run() 
	{
		openFile(this.filePath);
	}
	
	private void openFile(String filePath)
	{
		// Null or whitespace-only paths end the call before any decryption.
		if ( filePath == null 
				 || filePath.trim().length() == 0 )
		{
			return;
		}
		
		File openFile = new File(filePath);
		// 解密备案工程文件
		BAProjectHandler baProjectHandler = new BAProjectHandler();
		String decProjectFile = baProjectHandler.getDecProjectFile(openFile);
		// An empty result means decryption produced no file, and nothing is opened.
		if (StringUtil.isStringEmptyOrNull(decProjectFile))
		{
			return ;
		}		
		OpenFileAction openFileAction = new OpenFileAction(decProjectFile, this.readOnly);
		openFileAction.run();
		
		// The helper is looked up by the decrypted file, so OpenFileAction must have opened it
		// first.
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(new File(decProjectFile));
		Project project = projectHelper.getProject();
		ProjectParam prjParam = project.getProjectParam();
		// 记录备案工程文件的md5
		prjParam.setStringParam("BA_MD5", MD5Util.getMD5(openFile).toLowerCase());
		// 存储总造价的MD5
		String sTotal = SurveyUtil.getSurveyItemValue(project.getSurvey(),"总造价");
		// The hash is of the survey's total-cost text value, so a later change to that value gives
		// a different hash.
		prjParam.setStringParam("BA_TOTALMD5", MD5Util.getMD5(sTotal));
		projectHelper.unLockFile();
		// The project is set read-only here whatever the readOnly flag was, after the flag has
		// already been passed to OpenFileAction.
		projectHelper.setReadOnly(true);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        ProjectViewUIListener.setWindowTitle(shell);
        // The recent entry records the original .ba path, not the decrypted file.
        ProjectHelperManager.getInstance().addRecentFiles(filePath,project.getName());
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void init(IWorkbenchWindow window)
	{
	}

}
