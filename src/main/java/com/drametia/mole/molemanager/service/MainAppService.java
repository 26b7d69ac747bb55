/*
 * Serves as the main application's message handler, registered as the shared-memory service
 * "MainAppHandle": each message is a JSON object whose "methodName" field either queues it on
 * CommHandlerMQ or selects a method to call with parameters parsed from the same object. The
 * public methods drive the running workbench: they open, create, save and close projects, lock or
 * unlock the shell, refresh permission-dependent UI and exit the process. Every step that touches
 * SWT widgets runs inside Display.syncExec, so the calling thread blocks until the UI thread has
 * finished. Open-project state is shared through the ProjectHelperManager singleton, which most
 * methods read or change.
 */
package com.drametia.mole.molemanager.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.impl.PPJInfoServiceImpl;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.shell.authority.FunctionSwitcher;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.intf.ProjectExtendUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.basic.ui.workbench.WorkbenchIntenalUtil;
import com.drametia.mole.molemanager.ConnectHeartBeat;
import com.drametia.mole.molemanager.communicate.CommHandlerMQ;
import com.drametia.mole.molemanager.filemanage.action.NewProjectByProjectPathAction;
import com.drametia.mole.molemanager.frame.ApplicationActionBarAdvisor;
import com.drametia.mole.molemanager.ui.action.NewFileAction;
import com.drametia.mole.molemanager.ui.action.OpenFileAction;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.ui.util.ActionOperation;
import com.drametia.mole.query.db4o.impl.Db4oConnectionPool;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.ISMCallback;
import com.drametia.support.sharememeory.annotation.SMService;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.swt.widgets.Display;
import org.json.JSONObjectUtil;

@SMService(name = "MainAppHandle", isDefault = true)
public class MainAppService implements ISMCallback {
	@Override
	public String callback(String args) {
		// The raw payload is logged before any check, so messages rejected below still leave a
		// trace.
		HyLogUtil
				.logInfo(new StringBuilder().append("MainAppHandle handle receive:").append(args).toString());
		if (StringUtil.isStringEmptyOrNull(args)) {
			return null;
		}
		// Nothing here catches parsing errors, so any exception from parseObject reaches the
		// caller of callback; an empty object is answered with null like an empty string.
		JSONObject object = JSONObject.parseObject(args);
		if (CollectionUtil.isMapEmpty(object)) {
			return null;
		}

		String methodName = JSONObjectUtil.getString(object, "methodName");
		if (StringUtil.isStringEmptyOrNull(methodName)) {
			return null;
		}
		// Method names that CommHandlerMQ accepts are queued as re-serialized JSON and answered
		// with null at once, so they never reach the dispatch below.
		if (CommHandlerMQ.getMQ().canEnter(methodName)) {
			CommHandlerMQ.getMQ().add(object.toString());
			return null;
		}
		// The tuple pairs parameter classes with their values; getValue gets them with the method
		// name, and its string result is logged and becomes the reply.
		Tuple<Class<?>[], Object[]> tParams = pareseJsonParam(object);
		String response = getValue(methodName, tParams);
		HyLogUtil.logInfo(new StringBuilder().append("MainAppHandle handle return:").append(response)
				.toString());
		return response;

	}

	/**
	 * 
	 * saveProject(保存项目)
	 * 
	 */
	public void saveProject(String models) {
		// Saving does nothing while no project is open, even if the array names files.
		if (!hasOpenFile()) {
			return;
		}
		// Expects objects with "fileName" and "filePath"; e.g.
		// [{"fileName":"a.prj","filePath":"D:/p"},{"fileName":"b"}] yields one model,
		// File("D:/p","a.prj"), because the second entry lacks a path.
		JSONArray array = JSONArray.parseArray(models);
		if (CollectionUtil.isEmpty(array)) {
			return;
		}
		// The list is filled off the UI thread and declared final so the runnable below can read
		// it.
		final List<ProjectDataModel> list = new ArrayList<ProjectDataModel>();
		int size = array.size();
		for (int i = 0; i < size; i++) {
			JSONObject object = array.getJSONObject(i);
			String fileName = JSONObjectUtil.getString(object, "fileName");
			String filePath = JSONObjectUtil.getString(object, "filePath");
			if (StringUtil.hasEmpty(new String[] { fileName, filePath })) {
				continue;
			}
			ProjectDataModel model = new ProjectDataModel();
			model.setFileName(fileName);
			model.setFilePath(filePath);
			list.add(model);
		}
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				for (ProjectDataModel dataModel : list) {
					File prjFile = new File(dataModel.getFilePath(), dataModel.getFileName());
					// Each file is saved and then closed, so once this returns the listed projects
					// are no longer open.
					ProjectHelperManager.getInstance().saveProject(prjFile);
					ProjectHelperManager.getInstance().closeProject(prjFile);
				}
			}
		});
	}

	/**
	 * Order is fixed: projects close first, then the database files and tag config, then
	 * System.exit(0) runs on the UI thread, so syncExec never returns to this caller.
	 */
	public void applicationExit() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				closeAllProject();
				closeApplicationData();
				System.exit(0);
			}
		});
	}

	/**
	 * Only stops the heartbeat; it does not touch the UI or open projects.
	 */
	public void disconnect() {
		ConnectHeartBeat.getConnectHeartBeat().stop();
	}

	private void closeApplicationData() {
		closeDB4OFile();
		// Tag configuration is written to the user data file path after the databases are closed.
		TagManager.saveConfig(SystemPathInfo.getUserDataFilePath());
	}

	/**
	 * Closes all three groups of database handles; each call is a static method on its own class.
	 */
	private void closeDB4OFile() {
		Db4oConnectionPool.closeAllDB();
		PeriodInfoServiceImpl.closeAllDB();
		PPJInfoServiceImpl.closeAllDB();
	}

	/**
	 * 
	 * hasOpenFile(主程序是否有文件打开)
	 * 
	 * @return true有打开文件
	 * 
	 */
	public boolean hasOpenFile() {
		// True when at least one project helper is open.
		if (ProjectHelperManager.getInstance().getOpenSize() > 0) {
			return true;
		}
		return false;
	}

	public void refreshAccess() {
		// Runs five refresh steps in a fixed order on the UI thread: action set, toolbar, editor
		// tabs, project tree, status line.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				refreshUserInfo();
				refreshToolbarItems();
				refreshCtabItems();
				refreshProjectTree();
				refreshStatusLine();
			}
		});

	}

	private void refreshUserInfo() {
		ProjectExtendUtil.iniActionSet();
	}

	/**
	 * 
	 * refreshToolbarItems( 刷新工具栏权限)
	 * 
	 */
	private void refreshToolbarItems() {
		// One ActionOperation is reused; clear() after each toggle keeps the previous group's
		// action ids out of the next function name.
		ActionOperation operation = new ActionOperation();
		operation.set(new String[] { "com.drametia.atom.shell.ui.action.ExportRecordFeatureAction" });
		FunctionSwitcher fs = FunctionSwitcherFactory.getFuncSwitch();
		fs.toggleFunction(operation, "导出业绩备案");
		operation.clear();
		operation.set(new String[] { "com.drametia.atom.shell.ui.action.SettingAccessAction" });
		fs.toggleFunction(operation, "设置工程权限");
		operation.clear();
		// Both action ids here are toggled together under a single function name.
		operation.set(new String[] { "com.drametia.mole.bid.exportlistAction",
				"com.drametia.mole.bid.exportctrllistAction" });
		fs.toggleFunction(operation, " 导出XML招标清单");
		operation.clear();
		operation.set(new String[] { "com.drametia.mole.bid.exportbidlistAction" });
		fs.toggleFunction(operation, "导出XML投标报价");
		operation.clear();
		// When the active project reports isSListingCalcType, both export actions are disabled
		// outright; otherwise, including when no project is active, the function switcher decides
		// each one.
		Project project = ProjectViewUtils.getActiveProject();
		if (project != null && project.isSListingCalcType()) {
			ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportZBFileAction", false);
			ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportTBFileAction", false);
		} else {
			operation.set(new String[] { "com.drametia.mole.zb.exportTBFileAction" });
			fs.toggleFunction(operation, "导出TB投标文件");
			operation.clear();
			operation.set(new String[] { "com.drametia.mole.zb.exportZBFileAction" });
			fs.toggleFunction(operation, "导出ZB招标文件");
			operation.clear();
		}
	}

	/**
	 * 
	 * refreshCtabItems(刷新编辑窗口)
	 * 
	 */
	private void refreshCtabItems() {
		ProjectViewUtils.refreshCTabItemFunc();
	}

	/**
	 * 
	 * refreshProjectTree(刷新导航树)
	 * 
	 */
	private void refreshProjectTree() {
		ProjectViewUtils.refreshProjectTrees();
	}

	/**
	 * 
	 * getProjectModels(获取打开文件对应的projectmodel)
	 * 
	 * @return projectmodel的json数组
	 * 
	 */
	public String getProjectModels() {
		// Returns null, not "[]", when there are no helpers; helpers without a current data model
		// are skipped, so the result may still be "[]".
		List<ProjectHelper> helpers = ProjectHelperManager.getInstance().getProjectHelpers();
		if (CollectionUtil.isEmpty(helpers)) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (ProjectHelper helper : helpers) {
			ProjectDataModel model = helper.getCurPrjDataModel();
			if (model == null) {
				continue;
			}
			// Each entry looks like {"name":"P1","filePath":"D:/p","fileName":"a.prj"}, with the
			// name taken from the helper's project.
			JSONObject object = new JSONObject();
			object.put("name", helper.getProject().getName());
			object.put("filePath", model.getFilePath());
			object.put("fileName", model.getFileName());
			array.add(object);
		}
		return array.toJSONString();
	}

	public void closeAllProject() {
		ProjectHelperManager.getInstance().closeAllProject();
	}

	/**
	 * 
	 * lockMainApp(屏蔽主程序)
	 * 
	 */
	public void lockMainApp() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// Disabling the active shell blocks user input until unlockMainApp enables it
				// again.
				ShellUtils.getActiveShell().setEnabled(false);
			}
		});
	}

	/**
	 * 
	 * unlockMainApp(解除屏蔽主程序)
	 * 
	 */
	public void unlockMainApp() {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				ShellUtils.getActiveShell().setEnabled(true);
			}
		});
	}

	/**
	 * 
	 * isFileOpen(文件是否打开)
	 * 
	 * @param filePath
	 *            路径
	 * @return true已打开，false未打开或文件不存在
	 * 
	 */
	public boolean isFileOpen(String filePath) {
		// A path that does not exist returns false without asking the project manager.
		File fileSrc = new File(filePath);
		if (!fileSrc.exists()) {
			return false;
		}

		return ProjectHelperManager.getInstance().isOpen(fileSrc);
	}

	public void openFile(String filePath) {
		// Defaults are auditType 0 and juniqueOpen false.
		openSelectFile(filePath, 0, false);
	}

	public void openFile(String filePath, Integer auditType, Boolean juniqueOpen) {
		// The boxed arguments are unboxed for openSelectFile, so a null auditType or juniqueOpen
		// throws NullPointerException.
		openSelectFile(filePath, auditType, juniqueOpen);
	}

	public void showProjectDetailView(String filePath) {
		final ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(filePath);
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				// The path is the only field set on the model handed to OpenSelectProjectAction.
				ShellUtils.activeNMaxAppShell();
				new OpenSelectProjectAction(pdm).run();
			}
		});
	}

	/**
	 * 
	 * openSelectFile(打开指定工程)
	 * 
	 * @param path
	 *            路径
	 * @param auditType
	 *            审计类别
	 * 
	 */
	private void openSelectFile(String path, int auditType, boolean juniqueOpen) {
		final ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(path);
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				ShellUtils.activeNMaxAppShell();
				// path, auditType and juniqueOpen are captured by the runnable, which works
				// because parameters that are never reassigned are effectively final.
				new OpenFileAction(path, false, auditType, juniqueOpen).run();
			}
		});
	}

	/**
	 * 
	 * hasMainAppRun(主进程是否还存在)
	 * 
	 * @return true存在
	 * 
	 */
	public boolean hasMainAppRun() {
		// Always true: a reply of any kind shows the process is still answering.
		return true;
	}

	/**
	 * 
	 * newFile( 新建文件)
	 * 
	 */
	public void newFile(String filePath) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// The app shell is brought forward before NewFileAction runs, on the UI thread.
				ShellUtils.activeNMaxAppShell();
				new NewFileAction(filePath).run();
			}
		});
	}

	/**
	 * 
	 * newFileByProjectPath(根据父级文件路径建项目)
	 * 
	 * @param filePath
	 *            文件路径
	 * @param projectPath
	 *            父级路径
	 * 
	 */
	public void newFileByProjectPath(final String filePath, final String projectPath) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				ShellUtils.activeNMaxAppShell();
				// Both paths are handed unchanged to NewProjectByProjectPathAction after the shell
				// is brought forward.
				new NewProjectByProjectPathAction(filePath, projectPath).run();
			}
		});
	}

	/**
	 * 
	 * 判断文件是否被已打开的工程使用
	 * 
	 * @param fileName
	 *            文件名
	 * @return true被使用
	 * 
	 */
	public boolean isMonOrJxtbFileOpen(String fileName) {
		// Empty names and an empty helper list both give false; otherwise the first helper using
		// the file in either role ends the scan with true.
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return false;
		}
		List<ProjectHelper> projectHelpers = ProjectHelperManager.getInstance().getProjectHelpers();
		if (CollectionUtil.isEmpty(projectHelpers)) {
			return false;
		}
		for (ProjectHelper projectHelper : projectHelpers) {
			if (projectHelper.isMonFileInUse(fileName)) {
				return true;
			}
			if (projectHelper.isJxtbFileInUse(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *@param pks - 用户信息，用于清理本地权限缓存
	 */
	public void changeAccount(String pks) {
		// The privilege service comes from ServiceFactory on each call, and its cache is cleared
		// for the given pks.
		IPrivilegeService privilegeService = (IPrivilegeService) ServiceFactory
				.createService(IPrivilegeService.class);
		privilegeService.clearCache(pks);
	}

	public void refreshGlobalParams() {
		// Reloads the shared global parameters held by GlobalParams.
		GlobalParams.getParams().refresh();
	}

	private void refreshStatusLine() {
		// A window without a status line manager is skipped rather than updated.
		StatusLineManager statusLineManager = WorkbenchIntenalUtil.getActiveWorkbenchWindow()
				.getStatusLineManager();
		if (statusLineManager != null) {
			ApplicationActionBarAdvisor.upateStatusInfo(statusLineManager);
		}
	}
}
