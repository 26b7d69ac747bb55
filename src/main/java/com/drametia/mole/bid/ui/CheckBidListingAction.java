/*
 * Lets the user pick one bid file ending in .xml or .zb and, if an active project can be read,
 * opens a CheckZBDialog built from that project and the chosen path. Only run does any work; the
 * other delegate callbacks are empty.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.check.project.CheckZBDialog;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * @Title: CheckBidListingAction.java
 * @Package com.drametia.mole.bid.ui
 * @Description: 校对招标文件清单
 */
public class CheckBidListingAction implements IWorkbenchWindowActionDelegate {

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
		FileDialog fileDialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SINGLE);
		fileDialog.setText("核对招标文件(XML|ZB)");
		// The first pattern joins both extensions so either type is listed by default, and the
		// names on the next line must stay index-aligned with these three patterns.
		fileDialog.setFilterExtensions(new String[]{"*.xml;*.zb", "*.xml", "*.zb"});
		fileDialog.setFilterNames(new String[]{"招标文件(*.xml,*.zb)", "招标文件(*.xml)", "招标文件(*.zb)"});
		String fileName = fileDialog.open();
		// open returns null on cancel, so a cancelled or empty choice ends the action before any
		// project lookup.
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return;
		}
		Project project = getCurrentProject();
		// With no active project the chosen file is dropped without any message.
		if (project != null) {
			CheckZBDialog cZBDialog = new CheckZBDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, fileName);
			cZBDialog.open();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Returns the active helper's project, or null when that lookup throws NumberFormatException;
	 * any other exception reaches run unchanged.
	 */
	private static Project getCurrentProject() {
		Project project = null;
		try {
			project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		} catch (NumberFormatException e) {
			return null;
		}
		return project;
	}
}
