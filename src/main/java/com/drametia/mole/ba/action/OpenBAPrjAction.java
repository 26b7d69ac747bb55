/*
 * Opens an encrypted BA project file whose path comes from an open dialog or the constructor.
 * BAProjectHandler decrypts it to a working project file, and OpenFileAction loads that file. The
 * loaded project is then tagged with MD5 digests of the encrypted file and of its 总造价 survey
 * value. It is unlocked and forced read-only, and the original path is added to the recent files.
 */
package com.drametia.mole.ba.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.frame.views.listener.ProjectViewUIListener;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.ui.action.OpenFileAction;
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
 * 打开备案工程
 * 
 */
public class OpenBAPrjAction implements IWorkbenchWindowActionDelegate {
    
    private String filePath;
    
    /**
     * Passed to OpenFileAction; the no-argument constructor keeps the default true.
     */
    private boolean readOnly = true;
    
    public OpenBAPrjAction() {
    	
    }
    /**
     * 构造函数
     * @param filePath 路径
     */
    public OpenBAPrjAction(String filePath, boolean readOnly) {
        this.filePath = filePath;
        this.readOnly = readOnly;
    }
    
    /**
     * Returns the selected path, or null when the dialog is cancelled, which openFile treats as
     * nothing to open.
     */
    public String openOpenDialog(String title, String fileName) {
        FileDialog openDialog = new FileDialog(ShellUtils.getActiveShell(),SWT.OPEN);
        openDialog.setText(title);
        openDialog.setFileName(fileName);
        String[] fileternames = new String[] {"备案工程文件"};
        String[] fileterexts = new String[] {"*.ba"};
        openDialog.setFilterNames(fileternames);
        openDialog.setFilterExtensions(fileterexts);
        openDialog.setOverwrite(true);
        return openDialog.open();
    }

    /**
     * Action的動作
     */
    public void run(IAction action) {
            String filePath = openOpenDialog("打开星禾备案工程文件", "");
            openFile(filePath);
    }

    /**
     * Uses the path given to the two-argument constructor; after the no-argument constructor the
     * field is null and nothing opens.
     */
    public void run() {
           openFile(filePath);
    }

	private void openFile(String filePath) {
			//路径为空时不打开
			if(filePath == null||filePath.trim().length()==0){
				  return;
			}
			File openFile = new File(filePath);
			//解密文件
			BAProjectHandler baProjectHandler = new BAProjectHandler();
			// An empty result means decryption yielded no file, so opening stops.
			String decProjectFile = baProjectHandler.getDecProjectFile(openFile);
			if(StringUtil.isStringEmptyOrNull(decProjectFile)){
				return;
			}
			OpenFileAction openFileAction = new OpenFileAction(decProjectFile,readOnly);
			openFileAction.run();
			// The helper is looked up by the decrypted path, so this relies on OpenFileAction
			// having registered that file during its run.
			ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(new File(decProjectFile));
			Project project = projectHelper.getProject();
			ProjectParam prjParam = project.getProjectParam();
			
			//计算MD5，并保存
			 String md5 = MD5Util.getMD5(openFile);
			 	// The digest is stored lower-cased and is computed from the encrypted file the
			 	// user chose, not the decrypted copy.
			 	prjParam.setStringParam("BA_MD5", md5.toLowerCase());
			 //计算总造价md5
			 String sTotal = SurveyUtil.getSurveyItemValue(project.getSurvey(), "总造价");
			 prjParam.setStringParam("BA_TOTALMD5", MD5Util.getMD5(sTotal));
			 projectHelper.unLockFile();
			 // Read-only is forced here whatever the readOnly field was.
			 projectHelper.setReadOnly(true);
			//刷新窗口标题
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ProjectViewUIListener.setWindowTitle(shell);
			// The recent-files entry records the encrypted path rather than the decrypted copy.
			ProjectHelperManager.getInstance().addRecentFiles(filePath, project.getName());
	}

    
    /**
     * selectionChanged
     * @see IWorkbenchWindowActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection) {

    }

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
    }

}
