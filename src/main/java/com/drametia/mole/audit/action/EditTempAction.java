/*
 * Opens the audit report template editor for the active project. Free users get nothing, and
 * machines without Word get only a message. Otherwise the dialog receives the effective template,
 * which is the project's own or else the system one, as the file to open. It also receives the
 * project's own template file as the separate save target.
 */
package com.drametia.mole.audit.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.audit.doc.template.AuditTemplateEditDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.runtime.windows.ole.MSWordManager;
import com.drametia.support.tools.FileUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 类说明:审核报告模板编辑
 */
public class EditTempAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.mole.auditmodel.editAuditTempAction";
	private Shell shell;

	public EditTempAction() {
	}
	
	/**
	 * With the no-argument constructor shell stays null, and that null is what the editor dialog
	 * receives.
	 */
	public EditTempAction(Shell shell){
		this.shell = shell;
	}

	@Override
	public void run(IAction action) {
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
			return;
		}
		if (!MSWordManager.installedWordApplication()) {
			DialogAssistant.openInfomation("您电脑未安装MicroSoft Office软件，无法使用审核报告模板编辑功能。");
			return;
		}
		
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if(projectHelper == null){
			return;
		}
		File auditTmpFile = AuditTmpUtil.getAuditReportFile(projectHelper);
		if(auditTmpFile == null || !FileUtil.fileExist(auditTmpFile)){
			return;
		}

		// When the project has no template yet, the target is AuditTemp in the project's Audit
		// folder with the source template's extension appended. getProjectAuditReportFile will
		// later find it only if that extension is .doc or .docx.
		File saveFile = AuditTmpUtil.getProjectAuditReportFile(projectHelper);
		if(saveFile == null){
			saveFile = new File(AuditTmpUtil.getAuditReportFolder(projectHelper),new StringBuilder(String.valueOf(AuditTmpUtil.getAuditTmpName())).append(FileUtil.getFileExtension(auditTmpFile)).toString());
		}

		AuditTemplateEditDialog dialog = new AuditTemplateEditDialog(shell,auditTmpFile,saveFile);
		dialog.open();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}
}
