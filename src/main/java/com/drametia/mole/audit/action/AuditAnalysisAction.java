/*
 * Runs the audit increase/decrease analysis for the active project and shows its result. run
 * checks that a project exists and has SpecListing children, then builds an AuditAnalysisUtil and
 * runs the analysis behind a progress dialog that cannot be cancelled. Only if hasHZHJ reports
 * results does it open AuditAnalysisDialog on that same util and refresh the focused project tab.
 * The util field is the state shared between run and the progress runnable.
 */
package com.drametia.mole.audit.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.auditmodel.ui.AuditAnalysisDialog;
import com.drametia.mole.auditmodel.ui.AuditAnalysisUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 说明:核增核减分析
 */
public class AuditAnalysisAction implements IWorkbenchWindowActionDelegate  {
	
	/**
	 * 核增核减分析工具类
	 * */
	private AuditAnalysisUtil util;
	
	
	public void run(IAction action) {

		Shell shell = ShellUtils.getActiveShell();
		
		Project project=ProjectHelperManager.getInstance().getActiveProject();
		if(project == null || CollectionUtil.isEmpty(project.getChildrenByClass(SpecListing.class))){
			DialogAssistant.openInfomation("无可分析的分部或单位工程！");
			return;
		}
		
		// Assigned before doAuditAnalysis because the progress runnable reads this field rather
		// than taking a parameter.
		util = new AuditAnalysisUtil(project);
		
		this.doAuditAnalysis(shell);

		// Checked only after the analysis has run. With no results the dialog is skipped and the
		// tab is not refreshed.
		if(!util.hasHZHJ(project)){
			DialogAssistant.openInfomation("单位工程或分部无核增核减！");
			return;
		}
		
		AuditAnalysisDialog dialog=new AuditAnalysisDialog(shell,util);
		dialog.open();
		
		ProjectViewUtils.refreshFocusTabItem();
	}
	
	private void doAuditAnalysis(Shell shell) {

		ProgressDialog progress = new ProgressDialog(shell, "核增核减分析");
		progress.setCancelable(false);

		try {
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// -1 is IProgressMonitor.UNKNOWN, which gives an indeterminate progress bar.
					monitor.beginTask("正在分析,请等待...", -1);
					
					// analysis runs before initAuditParamsMap, and both work on the one util that
					// the dialog later receives.
					util.analysis();
					util.initAuditParamsMap();
					
					monitor.done();
				}
			});

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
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
