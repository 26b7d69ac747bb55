/*
 * Copies the project's effective audit report template, its own or the system one, to a path the
 * user picks. The suggested name keeps the template's extension. Success is shown as a
 * notification over parentShell and failure as a message dialog.
 */
package com.drametia.mole.audit.action;

import com.drametia.basic.ui.dilaog.DocFileDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 类说明:模板导出
 */
public class ExportTempAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.mole.auditmodel.exportAuditTempAction";


	/**
	 * Set through setParentShell. When unset it stays null and is passed as such to the save
	 * dialog and the notifier.
	 */
	private Shell parentShell;

	public void setParentShell(Shell parentShell) {
		this.parentShell = parentShell;
	}

	@Override
	public void run(IAction action) {
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if(projectHelper == null){
			return;
		}

		File auditReportFile = AuditTmpUtil.getAuditReportFile(projectHelper);
		// getAuditReportFile has already told the user when no template exists, so this returns
		// silently.
		if(!FileUtil.fileExist(auditReportFile)){
			return;
		}

		String filePath = DocFileDialog.saveFileDialog(this.parentShell, new StringBuilder("审核报告模板文件").append(FileUtil.getFileExtension(auditReportFile)).toString());
		if (StringUtil.isStringEmptyOrNull(filePath)) {
			return;
		}

		// The copy's boolean result alone decides which message is shown.
		if (FileUtil.fileCopy(auditReportFile.getPath(), filePath)) {
			Notifier.notify(parentShell, NotificationType.INFO, "导出提示", "导出审核报告模板成功。");
		} else {
			DialogAssistant.openInfomation("导出审核报告模板失败.");
		}	
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void dispose() {}

	@Override
	public void init(IWorkbenchWindow window) {}
}
