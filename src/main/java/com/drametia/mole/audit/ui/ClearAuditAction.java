/*
 * Clears the pre-audit quantities and prices of the active project after the user confirms, then
 * recalculates the project and refreshes the view. run gets the project, asks for confirmation,
 * and runs ClearAuditOperator inside a progress dialog that cannot be cancelled. Afterwards it
 * clears the calculated flag, calls calc, refreshes the focused tab and marks the active view
 * dirty. The other delegate callbacks are empty, so the action keeps no state between clicks.
 */
package com.drametia.mole.audit.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.audit.ClearAuditOperator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.JobProgress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**  
 * 清空审前量价动作类
 */
public class ClearAuditAction implements IWorkbenchWindowActionDelegate {
    
    /**点击后提示确认是否清空审前量价，如确认则清空并重新计算*/
    @Override
    public void run(IAction action) {
        Project p = getCurrentProject();
        if (p != null) {
            Shell shell = Display.getCurrent().getActiveShell();
            // If the user declines, nothing is cleared, recalculated or refreshed.
            if (DialogAssistant.openConfirm("确定要清空审前量价？")) {
                try {
                    ProgressDialog progress = new ProgressDialog(shell, "清空审前量价进度");
                    progress.setCancelable(false);
                    // The false arguments here and on the line above keep the user from cancelling
                    // partway through the clear.
                    progress.run(true, false, new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            JobProgress jobProgress = new JobProgress(monitor);
                            jobProgress.setMessage("正在清空审前量价，请等待");
                            ClearAuditOperator clearAuditOperator = new ClearAuditOperator(jobProgress);
                            // The project p is captured from the enclosing method by the anonymous
                            // runnable.
                            clearAuditOperator.clearAudits(p);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions are only printed, so a failed clear still falls through to the
                    // recalculation and refresh below.
                    e.printStackTrace();
                }
                // The calculated flag is cleared before calc so the project is not treated as
                // already calculated after its prices changed.
                p.setCalced(false);
                p.calc();
                refreshGrpListingView();
                // Flags the active view as dirty because the project data has changed.
                ProjectViewUtils.setActiveDirty(true);
            }
        }
    }
    
    private Project getCurrentProject() {
        // 获取当前的项目对象
        ProjectHelperManager m = ProjectHelperManager.getInstance();
        ProjectHelper ph = m.getActiveProjectHelper();
        // Returns null when no helper is active; unlike CheckAuditAction, no exception is caught
        // here.
        return ph == null ? null : ph.getProject();
    }
    
    private void refreshGrpListingView() {
        ProjectViewUtils.refreshFocusTabItem();
    }
    
    @Override
    public void init(IWorkbenchWindow window) {}
    
    @Override
    public void dispose() {}
    
    @Override
    public void selectionChanged(IAction action, ISelection selection) {}
}
