/*
 * Brings an already open project to the front: it switches to the project perspective, finds the
 * project in ProjectHelperManager by its save path, shows the project editor view under a
 * secondary ID equal to that project's index, maximizes the shell, then sets the view title to the
 * project name and notifies listeners with a CHANGE event. A project not registered with the
 * manager ends the run right after the perspective switch.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;

/**
 * ============================================================
 * 
 * 名 称 : OpenViewAction
 * 描 述 : 显示已打开工程的视图
 * =============================================================
 */
public class OpenViewAction extends Action {
	
	private ProjectDataModel pdm;

	public OpenViewAction(ProjectDataModel pdm){
		this.pdm = pdm;
	}
	
	public OpenViewAction(String filePath) {
		pdm = new ProjectDataModel();
		pdm.setPath(filePath);
	}
	
	public OpenViewAction(File file){
		this(file.getPath());
	}
	
	/**
	 * The id argument is ignored; only pdm is kept.
	 */
	public OpenViewAction(String id, ProjectDataModel pdm){
		this(pdm);
	}

	@Override
	public void run() {
		//切换至工程透视图
		PerspectiveInternalUtil.showPerspecive("com.drametia.atom.shell.atomshellperspective");
		ProjectHelperManager mgr = ProjectHelperManager.getInstance();
		// Looked up by save path, while the string and File constructors set only the path.
		int prjIndex = mgr.getProjectHelperIndex(pdm.getSavePath());
		if (prjIndex < 0) {
			return;
		}
		IProjectEditorService service = ServiceFactory.createService(IProjectEditorService.class);
		String viewId = service.getProjectEditorID();
		// Using the index as secondary ID gives each open project its own view instance, e.g. the
		// project at index 3 gets secondary ID "3".
		String secondaryID = String.valueOf(prjIndex);
		ViewInternalUtil.showView(viewId, secondaryID);
		//最大化视图
		ShellUtils.setMaximized(true);
		//根据工程索引更新视图标题
		IViewPart part = ViewInternalUtil.getViewPart(viewId, secondaryID);
		// A part of another type, or no part, ends the run before the title update and the event.
		if (!(part instanceof ProjectDetailView)) {
			return;
		}
		ProjectHelper helper = mgr.getProjectHelper(prjIndex);
		Project project = helper.getProject();
		ProjectDetailView view = (ProjectDetailView)part;
		view.updataPartTitle(project.getName());
		mgr.notifyListeners(project,ProjectEvent.CHANGE);
	}

}
