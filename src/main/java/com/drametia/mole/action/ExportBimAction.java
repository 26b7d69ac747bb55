/*
 * Exports the active project to a .bqi file chosen by the user. run asks for a save path, then
 * hands the project, an SSInfoHolder flagged as a BIM file and the sync procedure to
 * BimImporter.exportBimFile inside a progress dialog. Exceptions from the progress run are
 * collected in a list, and whether that list is empty alone decides between the failure and
 * success messages. The delegate's other callbacks do nothing.
 */
package com.drametia.mole.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.ss.util.BimImporter;
import com.drametia.mole.ss.util.SSInfoHolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * 海迈BIM文件导出
 */
public class ExportBimAction implements
		IWorkbenchWindowActionDelegate {
	
	
	@Override
	public void run(IAction action) {
		// With no active project the action ends without showing any message.
		final Project project = ProjectViewUtils.getActiveProject();
		if (project == null) {
			return;
		}
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		//选择存储的路径,并保存操作
        FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
        fileDialog.setText("导出海迈BIM文件");
        // The default name is the project name plus a fixed suffix and the .bqi extension.
        fileDialog.setFileName(project.getName() + "（海迈BIM文件）.bqi");

        fileDialog.setFilterExtensions(new String[] { "*.bqi" });
        fileDialog.setFilterNames(new String[] { "海迈BIM文件(*.bqi)" });
        fileDialog.setOverwrite(true);
        // A null result means the dialog was cancelled, so nothing is exported.
        final String fileName = fileDialog.open();
        if (fileName == null) {
        	return;
        }
		
		final List<String> errors = new ArrayList<>();
		final SSInfoHolder holder = new SSInfoHolder();
		holder.setBimFile(true);
		
		ProgressDialog progressDialog = new ProgressDialog(shell, "导出海迈BIM文件");
		try {
			progressDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
						// UNKNOWN gives an indeterminate progress bar, and only the file name is
						// shown, not its folder.
						monitor.beginTask("导出文件 → " + new File(fileName).getName(), IProgressMonitor.UNKNOWN); 
						BimImporter bimImporter = new BimImporter(project, holder, ModifyZCOrSBUtil.getSyncProc());
						bimImporter.exportBimFile(fileName);
					
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// Only the exception text is kept, and the failure dialog below does not show it.
			errors.add(e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			errors.add(e.toString());
		}
		boolean successfully = true;
		if (!errors.isEmpty()) {
			successfully = false;
		}
		
		if (!successfully) {
			DialogAssistant.openInfomation("导出海迈BIM文件失败");
		} else {
			String infoMsg = "成功导出海迈BIM文件%s。";
			// Each & is doubled so that an ampersand in the path shows as itself, because SWT
			// labels read a single & as a mnemonic marker.
			DialogAssistant.openInfomation(String.format(infoMsg,fileName).replace("&", "&&"));
		}
		
		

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
