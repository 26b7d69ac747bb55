/*
 * Exports the active project to an XML bid file through ExportXMLDialog, passing the action text
 * to select the export kind. run(IAction) stops for free users and, except for the bid-list
 * export, when passATJGCLCheck fails. It saves the value from initIsMergeInExportXml, opens the
 * dialog, restores that value and refreshes the views. run(String) stores a target path and reuses
 * that flow with a control-price action.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.dialog.ExportXMLDialog;
import com.drametia.mole.bid.util.ExportXmlUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <p>
 * 导出XML招标文件
 *
 */
public class ExportXMLAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Null until run(String) is called; after that, every dialog opened by this instance receives
	 * the stored path.
	 */
	private String exptPath;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		// The quote export checks its own free-user switch, and every other text checks the
		// control-price switch.
		if ("导出XML投标报价".equals(action.getText())) {
			if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser("导出XML投标报价")) {
				return;
			}
		} else {
			if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser("导出XML招标控制价")) {
				return;
			}
		}

		// This value is handed back to restoreIsMergeInExportXml after the dialog, so it must be
		// read before the dialog opens.
		boolean isMerge = ExportXmlUtil.initIsMergeInExportXml();
		Project project = getCurrentProject();
		if (project == null) {
			return;
		}
		// 导出招标清单时不做此项检查
		if (!"导出XML招标清单".equals(action.getText()) && !ZTBCheckUtil.passATJGCLCheck(project)) {
			return;
		}

		ExportXMLDialog dialog = new ExportXMLDialog(ShellUtils.getActiveShell(), project, action.getText(), exptPath);
		dialog.open();
		ExportXmlUtil.restoreIsMergeInExportXml(isMerge);
		ProjectViewUtils.refreshViewsExceptReport();
	}

	// 以招标控制价方式导出到指定路径
	public void run(String exptPath) {
		this.exptPath = exptPath;
		// Action is abstract, hence the empty anonymous subclass; run reads only its text, so this
		// takes the control-price path.
		run(new Action("导出XML招标控制价") {
		});
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * 获取当前选中的单位
	 */
	private Project getCurrentProject() {
		return ProjectHelperManager.getInstance().getActiveProject();
	}
}
