/*
 * Toolbar entry point for creating a project. run first checks whether a wizard shell is already
 * open, then runNew makes sure the target path names an existing directory and records it as the
 * import path. createProject then shows the wizard dialog. After a confirmed dialog with a project
 * model, the project is added to the recent files and either built from a template or opened, and
 * the workbench is refreshed. The recent-open menu is rebuilt after every run that passes the
 * guard, even when the dialog is cancelled.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.create.dialog.NewProjectWizard;
import com.drametia.mole.molemanager.create.dialog.ProjCreateWirzadDialog;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/***************************************************************
 * 业务名称：NewProjectAction <br>
 * 业务描述：创建工程入口办法  <br>
 */

public class NewProjectAction extends Action {

	/**
	 *filePath: 中间变量
	 */
	private String filePath;

	/**
	 * Creates a new instance of NewProjectAction.
	 *
	 * @param filePath：目标文件路径
	 */
	public NewProjectAction(String filePath) {
		super();
		this.filePath=filePath;
	}

	@Override
	public void run() {
		// Only one new-project wizard may exist at a time, detected by shell title.
		if(hasOpened()) {
			return ;
		}
		runNew();
		MenuHandler.buildRecentOpenMenu();
	}
	/**
	 * runNew:(). <br>
	 * 实现步骤：<br>
	 * toolbar启动创建工程逻辑
	 */

	private void runNew() {
		//输入目标路径
		if(StringUtil.isEmpty(filePath) || !FileUtil.directoryExist(filePath)) {
			// The field itself is overwritten, so setImportPath and the wizard both use the
			// default work catalog from here on.
			filePath = SystemPathInfo.getDefaultWorkCatalog();
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.ERROR, "NewProjectAction创建文件", "接口没传入目标路径,请设置,现在默认新建到:+"+filePath);
		}

		// The import path is recorded before the dialog opens.
		setImportPath();
		createProject();
	}
	/**
	 * setImportPath:(). <br>
	 *
	 */
	private void setImportPath() {
		if(StringUtil.isEmpty(filePath)) {
			return;
		}
		File file=new File(filePath);
		if(!file.exists()) {
			return;
		}
		// A directory is used as the import path as it is, and for a file its parent directory is
		// used.
		if(file.isDirectory()) {
			SystemPathInfo.setImportPath(file.getPath());
		}else {
			SystemPathInfo.setImportPath(file.getParent());
		}
	}

	/**
	 * createProject:(). <br>
	 *
	 */
	private void createProject() {
		NewProjectWizard npw = new NewProjectWizard(filePath);
		ProjCreateWirzadDialog npwd = new ProjCreateWirzadDialog(ShellUtils.getActiveShell(),
		        npw,filePath);

		// Any result other than 0, the JFace Window.OK code, ends the action without recording a
		// project.
		if (npwd.open() != 0) {
			return;
		}
		// 工程的初始化基础数据
		ProjectDataModel pdm = npwd.getPdm();
		if (pdm == null) {
			return;
		}
		ProjectHelperManager.getInstance().addRecentFiles(pdm.getPath(), pdm.getName());
		// Both branches refresh the workbench with the same model, and the flag only chooses
		// between building from a template and opening the project directly.
		if (pdm.isJump2ByTemp()) { // 是否跳过工程模板页面
			new NewProjectByTempAction(pdm).run();
			WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
		} else {
			new OpenSelectProjectAction(pdm, true,false).run();
			WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
		}
	}

	/**
	 * hasOpened:(判断新建工程窗口是否已经打开). <br>
	 *
	 * @return
	 */

	public boolean hasOpened() {
			Shell shells[] = Display.getDefault().getShells();
			for(Shell shell :shells) {
				// Every open shell title is logged during the scan, up to the first match.
				HyLogUtil.logInfo("已经打开的shell名称:"+shell.getText());
				if(NewProjectWizard.newTitle.equals(shell.getText()) || NewProjectWizard.newTempTitle.equals(shell.getText())) {
					return true;
				}
			}
		return false;
	}

}
