/*
 * Exports the active project to a ZB file chosen by the user, as a workbench action delegate whose
 * only working method is run. run asks for export options in an ExportConfigDialog, then asks for
 * a save path, then calls ZTBSystemPersist.exportZBFile inside a progress dialog. Failures from
 * the export and from the progress run are gathered in one errors list, which alone decides
 * whether a file-info dialog or a failure message follows. The merge flag held by ExportXmlUtil is
 * saved before any work and restored in a finally block on every exit path.
 */
package com.drametia.mole.zb.ui;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.dialog.ExportFileInfoDialog;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.util.ExportXmlUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ExportConfigDialog;
import com.drametia.mole.trans.util.ZTBSystemPersist;

import java.io.File;
import java.io.IOException;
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

public class ExportZBFileAction implements IWorkbenchWindowActionDelegate {

	public ExportZBFileAction() {
	}

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void run(IAction action) {

		// When isFreeUser reports true for this function key the action does nothing; this return
		// comes before the merge flag is saved, so there is nothing to restore.
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser("导出ZB招标文件")) {
			return;
		}

		// Saved outside the try so that the finally block can restore it even after the early
		// returns below.
		final boolean isMerge = ExportXmlUtil.initIsMergeInExportXml();
		try {
			Project project = ProjectViewUtils.getActiveProject();
			if (project == null) {
				return;
			}

			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

			ExportConfigDialog zbDialog = new ExportConfigDialog(shell, "导出招标文件"); 
			boolean exportQuota = true;
			IProjectParam param = project.getProjectParam();
			// When the project parameter GD_MATE_PROVIDER is true, the quota option starts
			// unchecked.
			boolean isProv = param.getBoolParam("GD_MATE_PROVIDER");
			if (isProv) {
				exportQuota = false;
			}
			// The two branches offer different option sets; the else branch adds one more option,
			// unchecked, and also starts the material option unchecked instead of checked.
			if (project.is16Or17CostQuota()) {
				zbDialog.config("导出定额", exportQuota).config("导出甲供材料", true).config("导出控制价", false)
						.config("含其他项目费新增费用项", false);
			} else {
				zbDialog.config("导出定额", exportQuota).config("导出甲供设备", false).config("导出甲供材料", false)
						.config("导出控制价", false).config("含其他项目费新增费用项", false);
			}
			// Any result other than 0 from open ends the action without exporting.
			if (zbDialog.open() != 0) {
				return;
			}
			final ConvertConfig config = zbDialog.getConfig();

			// The control-price export goes ahead only if ZTBCheckUtil.passATJGCLCheck accepts the
			// project.
			if (config.isExportCtrlPrice() && !ZTBCheckUtil.passATJGCLCheck(project)) {
				return;
			}

			FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
			fileDialog.setText("导出ZB招标文件");
			// For a project named A the suggested name is "A（招标清单）.ZB".
			fileDialog.setFileName(project.getName() + "（招标清单）.ZB");
			fileDialog.setFilterExtensions(new String[] { "*.ZB" });
			fileDialog.setFilterNames(new String[] { "招标清单(*.ZB)" });
			fileDialog.setOverwrite(true);

			final String fileName = fileDialog.open();
			final List<String> errors = new ArrayList<String>();

			ProgressDialog dialog = new ProgressDialog(shell, "导出招标文件");

			// A null name means the save dialog was cancelled, so the progress dialog built above
			// is never run.
			if (fileName == null) {
				return;
			}

			try {
				dialog.run(true, false, new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

						// A total of -1 is IProgressMonitor.UNKNOWN, so the monitor shows no
						// measured progress.
						monitor.beginTask("导出文件 → " + new File(fileName).getName(), -1);

						ZTBSystemPersist zbsp = new ZTBSystemPersist();

						try {
							zbsp.exportZBFile(project, config, fileName);
						} catch (IOException e) {
							e.printStackTrace();
							// IOException messages reach errors here, and errors alone decides
							// which dialog is shown after the run.
							errors.add(e.getMessage());
						}
					}
				});

			} catch (InvocationTargetException e) {
				e.printStackTrace();
				// Exceptions thrown inside the runnable arrive wrapped, and the text of the
				// wrapped cause is added to errors.
				errors.add(String.valueOf(e.getTargetException()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Only the generic failure message is shown; the texts gathered in errors are not
			// displayed.
			if (errors.isEmpty()) {
				ExportFileInfoDialog expInfo = new ExportFileInfoDialog(ShellUtils.getActiveShell(), fileName, false);
				expInfo.open();
			} else {
				DialogAssistant.openInfomation("导出招标文件失败");
			}
		} finally {
			ExportXmlUtil.restoreIsMergeInExportXml(isMerge);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

}
