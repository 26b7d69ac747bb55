/*
 * Imports an EQD file and opens the resulting project. run refuses on a 64-bit OS, asks for one
 * file, then validates it: the file must be XML, pass canImport against the two version constants,
 * and match its password if it has one. It then runs ImportEQDWizard in a modal dialog. On OK the
 * wizard's ProjectDataModel is opened through OpenSelectProjectAction and the recent-files menu is
 * rebuilt. pathOfDialog keeps the last chosen folder between calls on the same instance.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.eqd.util.CheckEQDPasswordDialog;
import com.drametia.mole.eqd.util.EqdValidator;
import com.drametia.mole.eqd.util.ValidateInfo;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.mole.molemanager.importeqd.wizard.ImportEQDWizard;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * 导入Eqd
 * 
 *
 */
public class ImportEqdAction implements IWorkbenchWindowActionDelegate
{
	/**
	 * The shell is taken when the action is constructed, so an active workbench window must exist
	 * at that moment.
	 */
	private Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	private String pathOfDialog;
	public static final String ID = "com.drametia.mole.molemanager.importEqd";
	
	/**
	 * These two strings are passed to ValidateInfo.canImport as version limits for the file and
	 * the tool.
	 */
	private static final String EVEVER = "V1.3.0F";
	private static final String FILEVER = "1.01.0007";
	@Override
	public void dispose()
	{

	}

	@Override
	public void init(IWorkbenchWindow window)
	{
		
	}

	public void run(IAction action)
	{	
		// Only 32-bit runtimes may import, so the file dialog is never shown on a 64-bit OS.
		if(PlatFormUtil.isX86_64OS()){
			DialogAssistant.openInfomation("64位版本不支持导入Eqd文件，请使用32位版本导入。");
			return;
		}
		String path = openSelectionDialog();
		// A cancelled dialog gives null and an empty folder gives "", so both end the command
		// here.
		if(StringUtil.isStringEmptyOrNull(path))
		{
			return;
		}
		doImportEQDAction(path);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
	
	/**
	 * 打开选择对话框
	 * 
	 * @return String
	 */
	public String openSelectionDialog()
	{
		FileDialog openDialog = new FileDialog(shell, SWT.OPEN | SWT.SINGLE);
		openDialog.setText("导入工程");
		openDialog.setFilterNames(new String[] { FileExtension.getEQDFileFilterName() });
		openDialog.setFilterExtensions(new String[] { FileExtension.getEQDFileFilter() });
		openDialog.setFilterPath(pathOfDialog);
		// open() returns null when the user cancels.
		if (openDialog.open() == null)
		{
			return null;
		}
		String folder = openDialog.getFilterPath();
		String[] fileName = openDialog.getFileNames();
		if (folder == null || CollectionUtil.isEmpty(fileName))
		{
			return null;
		}

		// The folder is remembered before the empty check, so the next dialog opens at the same
		// filter path.
		pathOfDialog = folder;
		if (StringUtil.isStringEmptyOrNull(folder))
		{
			return "";
		}

		// Only the first selected name is used; with SWT.SINGLE there is at most one anyway. For
		// example, folder D:\p and name a.eqd give D:\p plus the platform separator plus a.eqd.
		return folder + File.separator + fileName[0];
	}
	
	/**
	 * eqd工程导入action
	 * 
	 * @param path
	 *            eqd文件路径
	 */
	private void doImportEQDAction(String path)
	{	
		EqdValidator eqdValidator=new EqdValidator();
		ValidateInfo validateInfo = eqdValidator.validateEqd(path);
		if(!checkEqdFile(validateInfo))
		{
			return;
		}			
		ImportEQDWizard importEQDWizard = new ImportEQDWizard(true, path);
		importEQDWizard.setValidateInfo(validateInfo);			
		ImportEQDWizardDialog dialog = new ImportEQDWizardDialog(shell, importEQDWizard);
		dialog.setPageSize(650, 260);
		int rt = dialog.open();
		// On cancel nothing is opened and the recent-files menu is left unchanged.
		if (rt == Window.OK)
		{
			// The model is read before the wizard is cleared so the project can still be opened
			// afterwards.
			ProjectDataModel pdm = importEQDWizard.getPdm();
			importEQDWizard.clear();
			eqdValidator = null;
			validateInfo = null;
			dialog = null;
			importEQDWizard = null;
			OpenSelectProjectAction openAction = null;
			openAction = new OpenSelectProjectAction(pdm, true, false);
			openAction.run();
			openAction = null;		
			// The recent-files menu is rebuilt after opening so the new project shows up in it.
			MenuHandler.buildRecentOpenMenu();
		}
		return;
	}
	
	private boolean checkEqdFile(ValidateInfo validateInfo)
	{
		// Each failed check shows the validator's own error message and stops the import; the
		// version check runs only once the file is known to be XML.
		if (!validateInfo.isXML())
		{
			DialogAssistant.openInfomation(validateInfo.getErrorMsg());
			return false;
		}
		
		//判断是否可用
		if (!validateInfo.canImport(FILEVER, EVEVER))
		{
			//不可用直接提示,退出
			DialogAssistant.openInfomation(validateInfo.getErrorMsg());
			return false;
		}
		
		//需要密码
		if(StringUtil.isStringEmptyOrNull(validateInfo.getPassword()))
		{
			return true;
		}
		// With a password set, import goes on only if the dialog reports a match; closing the
		// dialog without a match returns false.
		CheckEQDPasswordDialog dialog = new CheckEQDPasswordDialog(null, validateInfo.getPassword());
		dialog.open();
		return dialog.isMatching();
	}
	
	/**
	 * Makes the wizard application-modal and relabels its Finish button as Open, since finishing
	 * opens the imported project.
	 */
	private class ImportEQDWizardDialog extends CommonWizardDialog
	{
		public ImportEQDWizardDialog(Shell parentShell, IWizard newWizard)
		{
			super(parentShell, newWizard);
		}

		public int getShellStyle()
		{
			return SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			super.createButtonsForButtonBar(parent);
			getButton(IDialogConstants.FINISH_ID).setText("打开(&O)");
		}
	}
}
