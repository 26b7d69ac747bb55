/*
 * Stateless helpers that join ProjectHelperManager's active project index to the open detail views
 * of the active workbench page. Views are found by their id and matched to the active index
 * through getProjectIndex. Each refresh or dirty helper reaches only that one view, or every view
 * for the plural forms. With no workbench or page, everything returns null or an empty list, or
 * does nothing.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** The open projects as the UI sees them: the active project, its detail view, and refreshing the views. */
public class ProjectViewUtils {

	public static Project getActiveProject() {
		return ProjectHelperManager.getInstance().getActiveProject();
	}

	public static ProjectDetailView getActiveProjectDetailView() {
		int index = ProjectHelperManager.getInstance().getActiveProjectBrfID();
		// A negative index means no project is active.
		if (index < 0) {
			return null;
		}
		for (ProjectDetailView view : getProjectDetailViews()) {
			if (view.getProjectIndex() == index) {
				return view;
			}
		}
		return null;
	}

	public static List<ProjectDetailView> getProjectDetailViews() {
		List<ProjectDetailView> views = new ArrayList<ProjectDetailView>();
		IWorkbenchPage page = getActivePage();
		if (page == null) {
			return views;
		}
		for (IViewReference reference : page.getViewReferences()) {
			if (!ProjectDetailView.ID.equals(reference.getId())) {
				continue;
			}
			// Passing false leaves views that were never restored out of the list instead of
			// creating them.
			IViewPart part = reference.getView(false);
			if (part instanceof ProjectDetailView) {
				views.add((ProjectDetailView) part);
			}
		}
		return views;
	}

	private static IWorkbenchPage getActivePage() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			// Without an active window, the first open window is used.
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			if (windows.length == 0) {
				return null;
			}
			window = windows[0];
		}
		return window.getActivePage();
	}

	public static void refreshViewsExceptReport() {
		// Refreshes the tree and the visible tab. The report tab is a plain CTabItem, not an
		// IViewNeedRefresh, so it is never touched.
		ProjectDetailView view = getActiveProjectDetailView();
		if (view != null) {
			view.refreshView();
		}
	}

	public static void refreshFocusTabItem() {
		ProjectDetailView view = getActiveProjectDetailView();
		if (view == null) {
			return;
		}
		Object item = view.getFocusTabItem();
		if (item instanceof IViewNeedRefresh) {
			((IViewNeedRefresh) item).refreshView();
		}
	}

	public static void refreshProjectTreeView() {
		ProjectDetailView view = getActiveProjectDetailView();
		if (view != null) {
			view.refreshProjectTree();
		}
	}

	public static void setActiveDirty(boolean dirty) {
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if (helper != null) {
			helper.setDirty(dirty);
			// The flag goes to the helper, to its project if one exists, and to the view title, so
			// all three agree.
			if (helper.getProjectNoCreate() != null) {
				helper.getProjectNoCreate().setDirty(dirty);
			}
		}
		ProjectDetailView view = getActiveProjectDetailView();
		if (view != null) {
			view.setDirty(dirty);
		}
	}

	public static void refreshCTabItemFunc() {
		for (ProjectDetailView view : getProjectDetailViews()) {
			view.refreshTabItems();
		}
	}

	public static void refreshProjectTrees() {
		for (ProjectDetailView view : getProjectDetailViews()) {
			view.refreshProjectTree();
		}
	}
}
