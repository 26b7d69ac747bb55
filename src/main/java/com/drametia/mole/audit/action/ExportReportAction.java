/*
 * Generates an audit report document from a Word template. run needs setTempFile to have been
 * called first. It asks for export settings and a target path, sets the config on the project's
 * AuditAnalizer and copies the template to a scratch file. exportAuditRpt then opens the copy in
 * Word, replaces each ${...} placeholder with the analyser's value for it, and saves to the
 * target. exportSucceeded and a message buffer carry the outcome from the progress runnable back
 * to the caller.
 */
package com.drametia.mole.audit.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.audit.AuditExportConfig;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.dilaog.DocFileDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.auditmodel.ui.AuditRptExportSettingDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.runtime.windows.ole.MSWordManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 类说明:导出审核报告
 */
public class ExportReportAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "com.drametia.mole.auditmodel.GenRptAction";
	
	/**
	 * Template to fill. run returns without any message while this is null.
	 */
	private File tempFile;
	
	private boolean exportSucceeded;
	
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}


	@Override
	public void run(IAction action) {
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
			return;
		}
		if (!MSWordManager.installedWordApplication()) {
			DialogAssistant.openInfomation("您的电脑未安装MicroSoft Office软件。");
			return;
		}		
		if(tempFile == null){
			return;
		}
		
		AuditExportConfig config = null;
		AuditRptExportSettingDialog exportRptSettingDialog = new AuditRptExportSettingDialog(ShellUtils.getActiveShell());		
		int open = exportRptSettingDialog.open();
		
		// Return codes 0 and 2 both continue, but only 0 reads settings from the dialog, so 2
		// proceeds with a null config. Any other code cancels.
		if (!(open == 0 || open == 2)) {
			return;
		}
		if(open == 0){
			config =  exportRptSettingDialog.getExportConfig() ;
		}
		
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		Project project = helper.getProject();
		String exportPath = DocFileDialog.saveFileDialog(new StringBuilder(String.valueOf(project.getName())).append("工程审核报告").append(FileUtil.getFileExtension(tempFile)).toString());
		
		if (StringUtil.isStringEmptyOrNull(exportPath)) {
			return;
		}
		
		// Set before exporting because replaceParam asks this analyser for every placeholder
		// value.
		project.getAuditAnalizer().setConfig(config);
		
		
		File attachFolder = AuditTmpUtil.getAuditReportFolder(helper);
		if(!FileUtil.directoryExist(attachFolder)){
			attachFolder.mkdirs();
		}
		// Working on a copy keeps the template itself unchanged by the replacements. Any leftover
		// copy is deleted first, and this one is deleted after the export whatever its result.
		File saveAsFile = new File(attachFolder,new StringBuilder("exp_tmp_1_1_attacher-1-1").append(FileUtil.getFileExtension(tempFile)).toString());
		if(FileUtil.fileExist(saveAsFile)){
			saveAsFile.delete();
		}
		FileUtil.copyFile(tempFile, saveAsFile);		
		exportAuditRpt(saveAsFile,exportPath);
		saveAsFile.delete();
		if (!exportSucceeded) {
			return;
		}
		
		int result = DialogAssistant.openQuestion("生成审核报告成功，是否打开报告？");

		if (result == 0) {
			IOSSupportService service = ServiceFactory.createService(IOSSupportService.class);
			service.openFile(exportPath);
		}
	}
	
	public void exportAuditRpt(final File srcFile,final String exportPath){
		final File tmpFile = srcFile;
		// Reset on each export so a previous success cannot carry over into this one. Only a
		// successful save sets it true.
		exportSucceeded = false;
		final StringBuffer sb = new StringBuffer();
		WidgetFactory.runUnknownStepProgress(ShellUtils.getActiveShell(), "生成审核报告", new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("正在生成审核报告,请稍后……", IProgressMonitor.UNKNOWN);
				// 开始执行导出操作
				MSWordManager manager = new MSWordManager(false);

				try {
					manager.openDocument(tmpFile.getPath());
				} catch (Exception e) {
					DialogAssistant.openError(new StringBuilder("打开模板失败，\n原因：").append(e.getLocalizedMessage()).toString());
					return;
				}
				// Word wildcard search for text of the form ${...}. Each match is later replaced
				// throughout the whole document.
				List<String> findParams = manager.find("$\\{*\\}", true);
				// On failure replaceParam closes the manager itself and shows its own error; a
				// false return ends the export here.
				if (!replaceParam(manager, findParams)) {
					return;
				}

				try {
					// A false return or an exception both leave a message in sb, which triggers
					// the failure dialog after the progress finishes. The finally block closes
					// Word in both cases and on success.
					boolean save = manager.save(exportPath);
					if (!save) {
						sb.append("保存工程失败");
					} else {
						exportSucceeded = true;
					}
				} catch (Exception e) {
					sb.append(e.getLocalizedMessage());
					return;
				} finally {
					manager.close();
				}
			}
		});
		
		if(sb.length() > 0){
			DialogAssistant.openInfomation("导出报告失败，请确认是否关闭覆盖导出的报告文件，如果未关闭，请先关闭报告后重新执行导出。");
		}
	}

	private boolean replaceParam(MSWordManager manager, List<String> findParams){
		
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		AuditAnalizer analizer = project.getAuditAnalizer();
		
		// For each placeholder the cursor is moved back to the start before all occurrences are
		// replaced. The first failure stops the loop and returns false.
		for (String param : findParams) {
			String transParam = analizer.getParamValue(param);

			try {
				manager.moveStart();
				manager.replaceAllText(param, transParam, false);
			} catch (Exception e) {
				manager.close();
				DialogAssistant.openError("解析模板失败");
				return false;
			}
		}
		
		return true;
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
