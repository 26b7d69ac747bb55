/*
 * Menu action that walks every quota returned by getChildrenByClass on the target project and
 * writes the expression "0" into each Content child of those quotas. It works on the project given
 * to setProject, or on the active project when none was set, and does nothing when neither exists.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/** 清除工料机数量: sets the quantity of every labour, material and machine content of the project's quotas to 0. */
public class ClearLNQQtyAction extends Action {

	private IWorkbenchWindow window;

	private Project project;

	public ClearLNQQtyAction(IWorkbenchWindow window) {
		super("清除工料机数量");
		this.window = window;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public IWorkbenchWindow getWindow() {
		return window;
	}

	@Override
	public void run() {
		Project target = project != null ? project : ProjectViewUtils.getActiveProject();
		if (target == null) {
			return;
		}
		for (Quota quota : target.getChildrenByClass(Quota.class)) {
			for (BaseItem item : quota.getChildren()) {
				// Children of a quota that are not Content are left as they are.
				if (item instanceof Content) {
					((Content) item).setQtyExpr("0");
				}
			}
		}
	}
}
