/*
 * Imports a Word template as the active project's audit report template. Both entry points empty
 * the project's Audit folder, recreate it and copy the chosen file in as AuditTemp with the source
 * extension, so the folder holds only the new template. run(IAction) picks the file by dialog and
 * asks before replacing an existing template. run(File) imports directly and reports success or
 * failure.
 */
package com.drametia.mole.audit.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.dilaog.DocFileDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 类说明:模板导入
 */
public class ImportTempAction implements IWorkbenchWindowActionDelegate {
	
	public static final String ID = "com.drametia.mole.auditmodel.importAuditTempAction";

	@Override
	public void run(IAction action) {
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
			return;
		}
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if(projectHelper == null){
			return;
		}
		
		File workAttachFolder = projectHelper.getWorkAttachFolder();
		if (!FileUtil.directoryExist(workAttachFolder)) {
			workAttachFolder.mkdirs();
		}

		// The file dialog starts from the system template path.
		String filePath = DocFileDialog.openFileDialog(AuditTmpUtil.getSystemAuditTmpFile().getPath());
		if(StringUtil.isStringEmptyOrNull(filePath)){
			return;
		}
		File projectAuditReportFile =AuditTmpUtil.getProjectAuditReportFile(projectHelper);
		if(projectAuditReportFile!=null&&FileUtil.fileExist(projectAuditReportFile)){
			int confirmDef = DialogAssistant.openQuestion("工程已导入审核报告模板，是否覆盖已有模板？");
			if(confirmDef!=0){
				return;
			}
		}
		//删除模板文件夹
		File auditReportFolder = AuditTmpUtil.getAuditReportFolder(projectHelper);
		// Deleting the whole folder removes any earlier .doc or .docx, so
		// getProjectAuditReportFile, which takes the first match, finds the new file. If the
		// source is neither .doc nor .docx, the project lookup will not find it and the system
		// template is used instead.
		FileUtil.deleteFolder(auditReportFolder);
		auditReportFolder.mkdirs();
		String fileExtension = FileUtil.getFileExtension(new File(filePath));
		
		if(!FileUtil.fileCopy(filePath, new StringBuilder((new File(auditReportFolder,AuditTmpUtil.getAuditTmpName())).getPath()).append(fileExtension).toString())){
			DialogAssistant.openInfomation("导入审核报告模板失败");	
		}
	}

	public void run(String filePath) {
		run(new File(filePath));
	}
	
	/**
	 * Unlike run(IAction), this skips the free-user check and the overwrite question, and it is
	 * the only path that shows a success message.
	 */
	public void run(File file){

		if(FileUtil.fileExist(file)){
			ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
			File auditReportFolder = AuditTmpUtil.getAuditReportFolder(projectHelper);
			FileUtil.deleteFolder(auditReportFolder);
			auditReportFolder.mkdirs();
			String fileExtension = FileUtil.getFileExtension(file);
			if(FileUtil.fileCopy(file.getPath(), new StringBuilder((new File(auditReportFolder,AuditTmpUtil.getAuditTmpName())).getPath()).append(fileExtension).toString())){
				DialogAssistant.openInfomation("导入审核报告模板成功");	
			}else{
				DialogAssistant.openInfomation("导入审核报告模板失败");	
			}
		}else{
			DialogAssistant.openInfomation("导入审核报告模板失败，原因模板文件不存在。");
		}
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void dispose() {}

	@Override
	public void init(IWorkbenchWindow window) {}

}
