/*
 * Exports the active project as a TB bid file from a workbench action. run rejects free users,
 * switches off XML merging, checks the project, builds a ConvertConfig that depends on the
 * project's quota type, asks for a save path, then writes the file inside a progress dialog. A
 * finally block restores the merge setting on every later exit, and a list of export errors
 * decides which closing dialog appears.
 */
package com.drametia.mole.tb.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.dialog.ExportFileInfoDialog;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.basic.ui.dilaog.SingleSelectOptionDialog;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.util.ExportXmlUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertConfig.TB_TYPE;
import com.drametia.mole.trans.util.ExportConfigDialog;
import com.drametia.mole.trans.util.ZTBSystemPersist;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ExportTBFileAction implements IWorkbenchWindowActionDelegate
{
	public void dispose()
	{
	}

	public void init(IWorkbenchWindow window)
	{
	}

	public void run(IAction action)
	{
		// Free users stop here, before the merge setting is touched, so there is nothing to
		// restore.
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser("导出TB投标文件"))
			return;

		boolean isMerge = ExportXmlUtil.initIsMergeInExportXml();
		try
		{
			Project project = ProjectViewUtils.getActiveProject();
			if (project == null)
				return;

			if (!ZTBCheckUtil.passATJGCLCheck(project))
				return;

			// A null config means the user cancelled a dialog inside buildConvertConfig.
			ConvertConfig config = buildConvertConfig(project);
			if (config == null)
				return;

			String fileName = getSaveFilePath(project);
			if (StringUtil.isStringEmptyOrNull(fileName))
				return;

			doExportTBFile(project, fileName, config);
		}
		finally
		{
			ExportXmlUtil.restoreIsMergeInExportXml(isMerge);
		}
	}

	protected String getSaveFilePath(Project project)
	{
		FileDialog fileDialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SAVE);
		fileDialog.setText("导出TB投标文件");
		fileDialog.setFileName(project.getName() + "（投标清单）.TB");
		fileDialog.setFilterExtensions(new String[] { "*.TB" });
		fileDialog.setFilterNames(new String[] { "投标清单(*.TB)" });
		// 是否提示覆盖
		fileDialog.setOverwrite(true);
		String fileName = fileDialog.open();
		if (StringUtil.isStringEmptyOrNull(fileName))
			return null;
		return fileName;
	}

	/**
	 * is17CostQuota projects export quotas without JG equipment and leave the TB type unset here.
	 * is16CostQuota projects export both, using TB_V1_1 when has2017LBFTZ holds and otherwise
	 * asking the user for a version. All other projects take their options from ExportConfigDialog
	 * and are marked TB_OLD. Returns null if any dialog is cancelled.
	 */
	protected ConvertConfig buildConvertConfig(Project project)
	{
		ConvertConfig config = null;

		if (project.is17CostQuota())
		{
			config = new ConvertConfig();
			config.setExportJGEquip(false);
			config.setExportQuota(true);
		}
		else if (project.is16CostQuota())
		{
			config = new ConvertConfig();
			config.setExportJGEquip(true);
			config.setExportQuota(true);
			if (project.getExecutor().has2017LBFTZ())
			{
				config.setTbType(TB_TYPE.TB_V1_1);
			}
			else
			{
				List<String> vers = new ArrayList<>();
				vers.add(TB_TYPE.TB_V1_1.getCaption());
				vers.add(TB_TYPE.TB_V1_0.getCaption());

				SingleSelectOptionDialog dialog = new SingleSelectOptionDialog(ShellUtils.getActiveShell(), "导出投标文件", "选择版本", vers);
				if (dialog.open() != Window.OK)
					return null;
				// The chosen caption is mapped back to its type, so the list entries must be exact
				// TB_TYPE captions.
				config.setTbType(TB_TYPE.getTypeByCaption(dialog.getSelected()));
			}
		}
		else
		{
			ExportConfigDialog tbDialog = new ExportConfigDialog(ShellUtils.getActiveShell(), "导出投标文件");
			// Only registered fields get a check box, so this dialog shows just the JG equipment
			// option, unchecked at first; every other flag keeps its ConvertConfig default.
			tbDialog.config(ExportConfigDialog.JG_EQUIP, false);
			if (tbDialog.open() != Window.OK)
				return null;
			config = tbDialog.getConfig();
			config.setTbType(TB_TYPE.TB_OLD);
		}

		return config;
	}

	private void doExportTBFile(final Project project, final String fileName, final ConvertConfig config)
	{
		// Filled from inside the runnable and read after run returns, because the runnable cannot
		// return a value or throw IOException to this method.
		final List<String> errors = new ArrayList<>();
		ProgressDialog dialog = new ProgressDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "导出投标文件");
		try
		{
			dialog.run(true, false, new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask("导出文件 → " + new File(fileName).getName(), IProgressMonitor.UNKNOWN);
					ZTBSystemPersist zbsp = new ZTBSystemPersist();
					try
					{
						zbsp.exportTBFile(project, config, fileName);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						errors.add(e.getMessage());
					}
				}
			});
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			// The cause is recorded rather than the wrapper; a null cause becomes the text "null".
			errors.add(String.valueOf(e.getCause()));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// The collected messages are never shown; the failure dialog only says that the export
		// failed.
		if (errors.isEmpty())
		{
			ExportFileInfoDialog expInfo = new ExportFileInfoDialog(ShellUtils.getActiveShell(), fileName, false);
			expInfo.open();
		}
		else
			DialogAssistant.openInfomation("导出投标文件失败");

	}

	public void selectionChanged(IAction action, ISelection selection)
	{

	}

}
