/*
 * Opens a check dialog for the project that is active when the workbench action runs, and does
 * nothing when no project is found. run gets the project from getCurrentProject, which asks the
 * project helper manager for the active helper; the other delegate callbacks are empty, so the
 * action keeps no state.
 */
package com.drametia.mole.audit.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.audit.check.CheckAuditDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**  
 * 审核校验动作类
 */
public class CheckAuditAction implements IWorkbenchWindowActionDelegate {
    
    @Override
    public void dispose() {}
    
    @Override
    public void init(IWorkbenchWindow window) {}
    
    /**点击后对当前项目打开校验对话框*/
    @Override
    public void run(IAction action) {
        Project p = getCurrentProject();
        // A null project (no active helper, or a failed lookup) skips the dialog without any
        // message.
        if (p != null) {
            CheckAuditDialog caDialog = new CheckAuditDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), p);
            caDialog.open();
        }
    }
    
    @Override
    public void selectionChanged(IAction action, ISelection selection) {}
    
    private Project getCurrentProject() {
        Project p = null;
        try {
            ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
            // A NumberFormatException during the lookup is swallowed and leaves p null.
            p = ph == null ? null : ph.getProject();
        } catch (NumberFormatException e) {
            // 无法取得当前项目时返回 null
        }
        return p;
    }
}
