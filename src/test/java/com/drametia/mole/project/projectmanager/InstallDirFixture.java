/*
 * Builds an install directory inside a test folder and readies the program to use it. install
 * copies the named SystemData subfolders and Services.properties from the working directory's
 * workbench, sets the workbench property, registers services and refreshes the global parameters.
 * open registers and loads a project, and uninstall closes every project and clears the property
 * again. Tests call install before and uninstall after each case.
 */
package com.drametia.mole.project.projectmanager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/** An install directory in a test's folder with the shipped SystemData parts named, and the services a project file needs. */
public final class InstallDirFixture {

	private InstallDirFixture() {
	}

	/**
	 * Each name is a subfolder of workbench/SystemData, resolved against the JVM working
	 * directory; with no names, only Services.properties is copied.
	 */
	public static File install(Path dir, String... systemData) throws Exception {
		File workbench = dir.resolve("workbench").toFile();
		for (String data : systemData) {
			FileUtils.copyDirectory(new File("workbench/SystemData", data), new File(workbench, "SystemData/" + data));
		}
		FileUtils.copyFileToDirectory(new File("workbench/SystemData/Services.properties"), new File(workbench, "SystemData"));
		// The property is set first, so the service registration and parameter refresh that follow
		// run with the copied directory as the workbench.
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		ServiceUtils.registerServices();
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient());
		ServiceFactory.registerService(IProjectOptService.class, new MqdProjectOptService());
		GlobalParams.getParams().refresh();
		GlobalParams.getParams().setBoolParam("AUTO_SAVE_START", false);
		return workbench;
	}

	/** Makes the model's project the active one and loads it (a new model's project is built and saved). */
	public static ProjectHelper open(ProjectDataModel pdm) throws Exception {
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = new ProjectHelper(pdm);
		// addProjectHelper returns the id that makes the helper active; it is active before
		// loading starts.
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		manager.loadProject(helper);
		return helper;
	}

	public static void uninstall() {
		// Projects are closed while the property still points at the install, and only then is it
		// cleared and the parameters refreshed.
		ProjectHelperManager.getInstance().closeAllProject();
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
		GlobalParams.getParams().refresh();
	}
}
