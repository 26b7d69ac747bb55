package com.drametia.mole.project.projectmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileJobsTest {

	static final String COST_QUOTA = "福建(17费用定额)";

	@TempDir
	Path dir;

	File workbench;

	@BeforeEach
	void installDirectory() throws Exception {
		workbench = dir.resolve("workbench").toFile();
		FileUtils.copyDirectory(new File("workbench/SystemData/CostQuota"), new File(workbench, "SystemData/CostQuota"));
		FileUtils.copyFileToDirectory(new File("workbench/SystemData/Services.properties"), new File(workbench, "SystemData"));
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		ServiceUtils.registerServices();
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient());
		ServiceFactory.registerService(IProjectOptService.class, new MqdProjectOptService());
		GlobalParams.getParams().refresh();
		GlobalParams.getParams().setBoolParam("AUTO_SAVE_START", false);
	}

	@AfterEach
	void closeAll() {
		ProjectHelperManager.getInstance().closeAllProject();
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	static ProjectDataModel newModel(File file, String name) {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(file);
		pdm.setName(name);
		pdm.setRuleFileName(COST_QUOTA);
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		pdm.setUnitPrjList("土建工程;;安装工程");
		return pdm;
	}

	static ProjectHelper open(ProjectDataModel pdm) throws Exception {
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = new ProjectHelper(pdm);
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		manager.loadProject(helper);
		return helper;
	}

	@Test
	void newProjectIsBuiltFromTheCostQuotaSavedClosedAndReopened() throws Exception {
		File file = dir.resolve("办公楼.prj").toFile();
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = open(newModel(file, "办公楼"));

		Project project = helper.getProject();
		assertTrue(file.isFile());
		assertEquals(COST_QUOTA, project.getCostQuota().getName());
		SubProject sub = (SubProject) project.getItem(0);
		assertEquals(2, sub.subSize());
		assertEquals("安装工程", ((UnitProject) sub.getItem(1)).getName());
		assertEquals("办公楼", ProjectZipUtil.parseZipInfo(file).getItemByName("工程名称").getValue());
		assertSame(helper, manager.getActiveProjectHelper());

		SurveyUtil.setSurveyValue(project.getSurvey(), "建设单位", "某建设公司");
		System.out.println("DBG hs=" + com.drametia.mole.project.util.AccessControlHandler.handlerSave(project) + " nd=" + com.drametia.mole.project.util.AccessControlHandler.handleSaveNotDrametiaProject(project));
		java.util.List<com.drametia.atom.core.costlib.costitem.CostItem> un = new java.util.ArrayList<com.drametia.atom.core.costlib.costitem.CostItem>();
		project.addUnCalcItem(un);
		System.out.println("DBG uncalc=" + un);
		helper.save(true);
		assertTrue(manager.saveProject(helper));
		assertTrue(manager.closeProject(file));
		assertFalse(manager.isOpen(file));

		ProjectHelper reopened = open(newModel(file, "办公楼"));
		assertEquals("某建设公司", SurveyUtil.getSurveyItemValue(reopened.getProject().getSurvey(), "建设单位"));
		assertEquals(2, ((SubProject) reopened.getProject().getItem(0)).subSize());
		assertNotNull(reopened.getProject().getItem(0).getOwner());
	}
}
