/*
 * Redraws the active project detail view after a project changes: it updates the part title,
 * rebuilds the project tree with the project node expanded, and refreshes the focused tab if that
 * tab supports it. It does nothing when no detail view is active.
 */
package com.drametia.mole.bid.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.custom.CTabItem;

public class AtomShellUIUtil
{

	public static void refreshUI(Project project)
	{
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null)
			return;
		view.updataPartTitle(project.getName());
		GridTreeViewer treeViewer = view.getProjectTreeComposite().getGridTreeViewer();
		treeViewer.refresh();
		treeViewer.setExpandedState(project, true);

		CTabItem focusTabItem = view.getFocusTabItem();
		// Only tabs that implement IViewNeedRefresh are refreshed; any other focused tab is left
		// as it is.
		if (focusTabItem instanceof IViewNeedRefresh)
		{
			((IViewNeedRefresh)focusTabItem).refreshView();
		}
	}

}
