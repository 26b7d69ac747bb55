/*
 * Finds a project item by its ID path and brings it into view in the open detail view that belongs
 * to the same project, activating that view first. The static locateItem and the instance locate
 * do the same work, and locateRCJ tries a material row first and falls back to the item.
 */
package com.drametia.atom.shell.ui.locate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/** Shows an item of a project (found by its ID path) in the project's detail view. */
public class Locator {

	public static boolean locateItem(Project project, String idPath) {
		if (project == null || idPath == null) {
			return false;
		}
		// A null item means the path no longer resolves, so the user is told to rerun the check
		// instead of seeing nothing happen.
		BaseItem item = project.getItemByIDPath(idPath);
		if (item == null) {
			DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
			return false;
		}
		ProjectDetailView view = getView(project);
		return view != null && view.locate(item);
	}

	public boolean locate(Project project, String idPath) {
		return locateItem(project, idPath);
	}

	public boolean locateRCJ(Project project, String idPath, Material material) {
		ProjectDetailView view = getView(project);
		if (view == null || material == null) {
			return false;
		}
		if (view.locate(material)) {
			return true;
		}
		// Fallback when the material row is not found: the item is still shown, but the result
		// stays false because the material itself was not located.
		BaseItem item = project.getItemByIDPath(idPath);
		if (item != null) {
			view.locate(item);
		}
		return false;
	}

	private static ProjectDetailView getView(Project project) {
		// Views are matched to the project through its helper index; the first view with that
		// index is activated on its page and returned, and null means no such view is open.
		int index = ProjectHelperManager.getInstance().getProjectHelperIndex(project);
		for (ProjectDetailView view : ProjectViewUtils.getProjectDetailViews()) {
			if (view.getProjectIndex() == index) {
				view.getSite().getPage().activate(view);
				return view;
			}
		}
		return null;
	}
}
