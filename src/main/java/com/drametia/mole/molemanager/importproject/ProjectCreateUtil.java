/*
 * Prepares the location for a new project file by creating its folder. If a file with the same
 * name already exists, it asks the user through CopyProjectDialog for changed project info and
 * copies the result into the given model. Returns true when creation can go on, and false on a
 * folder error, a cancelled dialog or a CommException, whose message is shown.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ProjectCreateUtil {
	private Shell shell;
	
	public ProjectCreateUtil(Shell shell){
		this.shell=shell;
	}
	
	public boolean doingCreateProject(ProjectDataModel pdm){
		boolean result = false;
		try {
			String desFolder = FileUtil.getDir(pdm.getPath());
			// 创建不存在的文件夹
			String message = FileUtil.createDir(pdm.getPath());
			if (!StringUtil.isStringEmptyOrNull(message)) {
				DialogAssistant.openInfomation(message);
				return false;
			}

			File newf = null;
			newf = new File(desFolder, pdm.getFileName());
			
			// Cancelling the dialog returns false and leaves pdm unchanged.
			if (newf.exists() && newf.isFile()) { // 存在相同的工程文件
				CopyProjectDialog dialog = new CopyProjectDialog(getShell(), pdm, "修改工程信息", "工作区中已存在相同文件名称的工程文件，");
				if (dialog.open() != Window.OK)
					return result;
				ProjectDataModel mPdm = dialog.getCurPrjDataModel();
				pdm.assign(mPdm);
				newf = new File(pdm.getFilePath(), pdm.getFileName());
			}
			

			result = true;
		} catch (CommException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
		return result;
	}

	private Shell getShell() {
		return shell;
	}
}
