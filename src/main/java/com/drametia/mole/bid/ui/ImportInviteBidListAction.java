/*
 * Imports a bid list into the project that is active in the project manager, then refreshes the
 * project detail view through AtomShellUIUtil. The lifecycle and selection callbacks are empty, so
 * the action keeps no state between runs.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.util.AtomShellUIUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportInviteBidListAction implements IWorkbenchWindowActionDelegate
{
	public void dispose()
	{
	}

	public void init(IWorkbenchWindow window)
	{
	}

	public void run(IAction action)
	{
		Project project = getCurrentProject();
		if (project != null)
		{
			// A false result skips the refresh, so the view keeps showing the tree as it was
			// before the import.
			boolean result = new BidListImportAction().run(project);
			if (result)
				AtomShellUIUtil.refreshUI(project);
		}
	}

	public void selectionChanged(IAction action, ISelection selection)
	{

	}

	private static Project getCurrentProject()
	{
		return ProjectHelperManager.getInstance().getActiveProject();
	}

}
