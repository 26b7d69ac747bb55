package com.drametia.atom.shell.ui.action;

import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;

/** 全部关闭: closes every open project (each asked to be saved) and its view. */
public class CloseAllProjectAction extends Action {

	public static final String ID = "com.drametia.atom.shell.closeAllAction";

	public CloseAllProjectAction() {
		super("全部关闭");
		setId(ID);
	}

	@Override
	public void run() {
		doCloseAllProject();
	}

	public static boolean doCloseAllProject() {
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		manager.closeAllProject();
		for (ProjectDetailView view : ProjectViewUtils.getProjectDetailViews()) {
			if (manager.getProjectHelper(view.getProjectIndex()) == null) {
				IWorkbenchPage page = view.getSite().getPage();
				page.hideView(view);
			}
		}
		return manager.getOpenSize() == 0;
	}
}
