/*
 * Opens a project file from the main menu, either from a path passed in or from a file dialog when
 * no path was given. run calls openRun, which resolves the path through getOpenFilePath and
 * procFilePath, then hands it to OpenBAPrjAction for .ba files or to OpenSelectProjectAction for
 * other files, and finally rebuilds the recent-files menu. When auditType is 2, openRun instead
 * runs the 08 listing import wizard on a directory. The fields readOnly, auditType and manualOpen
 * are set by the constructors and changed during a run, so they steer each later step.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.service.inf.IAnalysisService;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.mole.molemanager.importeqd.wizard.ImportEQDWizard;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.FileMgrUtil;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * ============================================================
 * 
 * 名 称 :  OpenFileAction
 * 描 述 : 主菜单操作：打开工程文件
 * =============================================================
 */
public class OpenFileAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.mole.molemanager.openfile";
	/**
	 * Null means no path was passed in, which makes getOpenFilePath show a file dialog; an empty
	 * string means the passed path did not exist, and opening then stops.
	 */
	private String filePath = null;
	// 是否只读打开工程
	private boolean readOnly = false;
	// 导入文件类型
	private int auditType = 0;
	// 手动打开
	private boolean manualOpen = false;
	
	
	public OpenFileAction() {
	}
	
	/**
	 * @param fpath 外部程序传入打开的文件路径
	 * @param readOnly 外部程序传入打开的文件是否只读
	 */
	public OpenFileAction(String fpath,boolean readOnly) {
		// Starts empty rather than null, so a missing file never falls back to the file dialog.
		filePath = "";
		if(FileUtil.fileExist(fpath)){
			filePath = fpath;
		}
		this.readOnly = readOnly;
		this.auditType = 0;
		// Called with the raw path even when it was rejected; setImportPath checks existence
		// itself.
		setImportPath(fpath);
	}
	
	/**
	 * @param fpath 外部程序传入打开的文件路径（审计08清单类型时为目录）
	 * @param readOnly 外部程序传入打开的文件是否只读
	 */
	public OpenFileAction(String fpath,boolean readOnly, int auditType, boolean manualOpen) {
		// For audit type 2 the path must be an existing directory, and for any other type an
		// existing file; all other input leaves filePath empty.
		filePath = "";
		// 类型2为审计08清单，传入的是目录
		if(auditType != 2 && FileUtil.fileExist(fpath)
				|| auditType == 2 && FileUtil.directoryExist(fpath)){
			filePath = fpath;
		}
		this.readOnly = readOnly;
		this.auditType = auditType;
		this.manualOpen = manualOpen;
		setImportPath(fpath);
	}
	/**
	 * 设置选择windows上一次选择的文件路径，便于用户下次进入改目录
	 */
	private void setImportPath(String fpath){
		if(StringUtil.isEmpty(fpath)){
			return;
		}
		File file = new File(fpath);
		if(!file.exists()){
			return;
		}
		// A directory is stored as is, while a file stores its parent folder, e.g. "data/p.x"
		// stores "data".
		if(file.isDirectory()){
			SystemPathInfo.setImportPath(file.getPath());
		}else{
			SystemPathInfo.setImportPath(file.getParent());
		}
	}
	

	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * 获取文件路径
	 */
	protected String getOpenFilePath() {
		// 外部没有传入文件路径，直接打开
		if(filePath == null) {
			// Choosing through the dialog counts as a manual open, so the chosen path goes to the
			// recent-file list.
			manualOpen = true;
			//打开文件选择对话框
			String path = FileDialogCreator.openSelectionDialog(ShellUtils.getActiveShell()
						, new String[]{FileExtension.getFileFilterName()}
						, new String[]{FileExtension.getFileFilter()}
						, "打开工程文件", true);
			return path;
		}
		// 外部程序传入打开的文件路径
		if(!StringUtil.isStringEmptyOrNull(filePath)){
			return procFilePath(filePath);
		}
		// Only reached when filePath is empty; the existence check in openRun then stops the open.
		return filePath;
	}
	
	/**
	 * 内部方法，解析处理文件路径
	 */
	protected String procFilePath(String filepath){
		if(StringUtil.isStringEmptyOrNull(filepath)) { 
			return null;
		}
		// The path returned by the analysis service, not the passed one, is what openRun checks
		// and opens.
		IAnalysisService service = ServiceFactory.createService(IAnalysisService.class);
		filepath = service.getFilePath(filepath);
		return filepath;
	}

	@Override
	public void run(IAction action) {
		// Reset so that only the dialog branch in getOpenFilePath marks a menu-triggered open as
		// manual.
		manualOpen = false;
		run();
	}

	public void run() {
		openRun();
		// Rebuilt after every attempt, including ones that stopped early.
		MenuHandler.buildRecentOpenMenu();
	}

	/**
	 * 打开文件
	 */
	private void openRun(){
		// 审计08清单导入
		if(auditType == 2){
			// Returns before the file checks below, because this type works on a directory.
			audit08ListingFile();
			return;
		}
		String openFilePath = getOpenFilePath();
		// Nothing is opened unless the resolved path names an existing file.
		if(!FileUtil.fileExist(openFilePath)){
			return;
		}
		HyLogUtil.logInfo("Open File Path:"+openFilePath+",Open Model:"+readOnly);
		if (manualOpen) {
			FunctionSwitcherFactory.getFuncSwitch().saveRecentFile(openFilePath);
		}
		// .ba 工程文件以只读方式打开
		if(".ba".equals(FileUtil.getFileExtension(openFilePath).toLowerCase())){
			readOnly = true;
			new OpenBAPrjAction(openFilePath, readOnly).run();
			return;
		}
		// 普通工程打开
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(openFilePath);
		try {
			// Fills pdm from the file; on IOException only a log entry is written, and the project
			// is still opened with whatever pdm holds.
			FileMgrUtil.updateWorkSpace(new File(openFilePath), pdm);
		} catch (IOException e) {
			HyLogUtil.logError("读取工程文件信息失败：" + e.getLocalizedMessage());
		}
		new OpenSelectProjectAction(pdm, true, readOnly, auditType).run();
		// Recorded after the open, using the name pdm holds at this point.
		ProjectHelperManager.getInstance().addRecentFiles(openFilePath, pdm.getName());
	}
	/**
	 * ==================================================================
	 * @desc      ：审计08清单助手 导入
	 * ==================================================================
	 */
	private void audit08ListingFile(){
		importEQDFile(true);
	}
	/**
	 * ==================================================================
	 * @desc       ：导入eqd文件到项目文件
	 * @param isImportAudit 是否导入到设计审计项目，如否即导入到编制项目
	 * ==================================================================
	 */
	public void importEQDFile(boolean isImportAudit) {
		if(StringUtil.isStringEmptyOrNull(filePath)){
			// Only a notification is shown; the wizard still opens below.
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.ERROR, "导入星桥08清单文件", "无法获得当前所属工作区");
		}
		ImportEQDWizard importEQDWizard = new ImportEQDWizard(isImportAudit);
		ImportEQDWizardDialog dialog = new ImportEQDWizardDialog(ShellUtils.getActiveShell(), importEQDWizard);
		dialog.setPageSize(650, 260);
		dialog.open();
		// A null model means the wizard produced no project, and nothing is opened or recorded.
		ProjectDataModel pdm = importEQDWizard.getPdm();
		if(pdm != null){	
			if (manualOpen) {
				FunctionSwitcherFactory.getFuncSwitch().saveRecentFile(filePath);
			}
			ProjectHelperManager.getInstance().addRecentFiles(filePath, pdm.getName());
			// Unlike openRun, auditType is not passed here and the project always opens writable.
			new OpenSelectProjectAction(pdm, true, false).run();
		}
	}
	
	/**
	 * 导入eqd文件的向导对话框，完成按钮显示为“导入”
	 */
	private class ImportEQDWizardDialog extends CommonWizardDialog{
		public ImportEQDWizardDialog(Shell parentShell, IWizard newWizard) {
			super(parentShell, newWizard);
		}
		@Override
		public int getShellStyle() {
			// 应用模态的对话框样式
			return SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM;
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
		    super.createButtonsForButtonBar(parent);
		    // The button is looked up after super has created the button bar, since it does not
		    // exist before that call.
		    Button okButton = getButton(IDialogConstants.FINISH_ID);
		    okButton.setText("导入(&F)");
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
