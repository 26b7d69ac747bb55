/*
 * Exports the active project to a file the user picks. run fetches the active project helper, and
 * a save dialog supplies the target path, which FileUtil.createDir prepares. helper.saveAsTemplate
 * then writes the project inside a progress dialog. Errors from the write are gathered in a buffer
 * shared with the progress runnable and checked once the progress call returns.
 */
package com.drametia.mole.ba.action;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * 备案工程导出Action
 * 
 */
public class ExportBAPrjAction implements IWorkbenchWindowActionDelegate {

    /**
     * Action的動作
     */
    public void run(IAction action) {
        // With no active project there is nothing to export, so the action does nothing.
        ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
        if (helper == null) {
            return;
        }
        saveAsTemplate(helper);
    }

    /**
     * 另存为模板文件
     * 
     * @param helper
     */
    private void saveAsTemplate(final ProjectHelper helper) {

        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // A null or empty path means the dialog was cancelled, which ends the export silently.
        final String savePath = selectExptBAPath(shell, helper.getProject());
        if (StringUtil.isStringEmptyOrNull(savePath)) {
            return;
        }
        // createDir reports failure as a non-empty message string; any text is shown to the user
        // and the export stops.
        String result = FileUtil.createDir(savePath);
        if (result.length() > 0) {
        	DialogAssistant.openInfomation("创建导出路径失败，"+result);
        	return;
        }
        // Final so the anonymous runnable can append to it; error text is the only outcome of the
        // write that reaches the check after the progress call.
        final StringBuffer sb = new StringBuffer();
        WidgetFactory.runUnknownStepProgress(shell, "导出BA文件", new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
            	monitor.beginTask("正在导出BA文件", IProgressMonitor.UNKNOWN);
                try {
                	
                    Project project = helper.getProject();
                    // Only IOException and BusinessException are caught and recorded; other
                    // exceptions propagate past monitor.done to the progress call.
                    helper.saveAsTemplate(project, savePath);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    sb.append(ex.getLocalizedMessage());
                }
                catch (BusinessException ex) {
                	ex.printStackTrace();
                	sb.append(ex.getLocalizedMessage());
                }
                monitor.done();
            }
        });
        // Collected messages are only printed to the error stream; the notification carries a
        // fixed failure text whenever at least one error was appended.
        if (sb.length() > 0) {
        	Notifier.notify("提示", "导出BA文件失败");
        }

    }

    /**
     * @param shell
     * @param project
     * @return
     */
    private String selectExptBAPath(Shell shell, Project project) {
        String shortName = project.getName();
        // The suggested name is the project name plus a fixed suffix, e.g. a project named Road
        // becomes Road-BA副本.
        FileDialog saveDialog = openSaveDialog(shell, shortName + "-BA副本");
        // Returns the chosen path, or null when the user cancels the SWT dialog.
        return saveDialog.open();
    }
    /**
     * 打开另存为对话框
     * @param parent 父Shell
     * @param fileName 文件名称
     * @return FileDialog
     */
    private FileDialog openSaveDialog(Shell parent, String fileName) {
        FileDialog saveDialog = new FileDialog(parent, SWT.SAVE);
        saveDialog.setText("导出MQD文件");
        saveDialog.setFileName(fileName);
        // Only the first entry of the shared filter name and extension lists is offered, so the
        // dialog shows a single file type.
        String[] fileternames = new String[] {FileExtension.FILETER_NAMES.get(0)};
        String[] fileterexts = new String[] {FileExtension.FILETER_EXTS.get(0)};
        saveDialog.setFilterNames(fileternames);
        saveDialog.setFilterExtensions(fileterexts);
        saveDialog.setOverwrite(true);
        return saveDialog;
    }

    /**
     * selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection) {

    }

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
    }
}
