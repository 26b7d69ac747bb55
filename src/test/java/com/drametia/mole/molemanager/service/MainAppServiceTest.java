/*
 * Talks to MainAppService through callback, as the launcher does. Each request is a JSON object
 * with a methodName and a params array of string-typed values, and each answer is a string:
 * "true"/"false", JSON text, or null. Every test gets a fresh install directory with CostQuota
 * data, removed again afterwards. The test opens a project through InstallDirFixture, then checks
 * the open state, which the service reports through these calls. It then sends saveProject the
 * model taken from getProjectModels, which saves and closes the project. Finally closeAllProject
 * closes a reopened project and leaves the file in place.
 */
package com.drametia.mole.molemanager.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.project.projectmanager.InstallDirFixture;
import com.drametia.mole.projectfile.file.ProjectZipUtil;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainAppServiceTest {

	@TempDir
	Path dir;

	private final MainAppService service = new MainAppService();

	@BeforeEach
	void installDirectory() throws Exception {
		InstallDirFixture.install(dir, "CostQuota");
	}

	@AfterEach
	void closeAll() {
		InstallDirFixture.uninstall();
	}

	/**
	 * For example, request("isFileOpen", "a.dmz") gives an object with methodName "isFileOpen" and
	 * params [{"type":"string","value":"a.dmz"}].
	 */
	private static String request(String methodName, String... stringParams) {
		JSONObject request = new JSONObject();
		request.put("methodName", methodName);
		JSONArray params = new JSONArray();
		for (String value : stringParams) {
			JSONObject param = new JSONObject();
			param.put("type", "string");
			param.put("value", value);
			params.add(param);
		}
		request.put("params", params);
		return request.toJSONString();
	}

	/**
	 * Opens a listing-type project with the 福建(17费用定额) rules and a single unit project 土建工程 at the
	 * given path.
	 */
	private Project open(File file, String name) throws Exception {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(file);
		pdm.setName(name);
		pdm.setRuleFileName("福建(17费用定额)");
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		pdm.setUnitPrjList("土建工程");
		return InstallDirFixture.open(pdm).getProject();
	}

	@Test
	void theLauncherAsksWhatIsOpenThenSavesAndClosesIt() throws Exception {
		File file = dir.resolve("综合楼.dmz").toFile();
		assertEquals("false", service.callback(request("hasOpenFile")));
		// With no project open, getProjectModels answers null rather than an empty array.
		assertNull(service.callback(request("getProjectModels")));

		Project project = open(file, "综合楼");
		assertEquals("true", service.callback(request("hasOpenFile")));
		assertEquals("true", service.callback(request("isFileOpen", file.getPath())));
		assertEquals("false", service.callback(request("isFileOpen", dir.resolve("无此文件.dmz").toString())));
		// The answer is a JSON array of open projects; the only one open is at index 0.
		JSONObject model = JSONArray.parseArray(service.callback(request("getProjectModels"))).getJSONObject(0);
		assertEquals("综合楼", model.getString("name"));
		assertEquals(file.getName(), model.getString("fileName"));

		// A survey value is changed before saving, so the saved file can be checked for it.
		SurveyUtil.setSurveyValue(project.getSurvey(), "建设单位", "某建设公司");
		JSONArray models = new JSONArray();
		models.add(model);
		// saveProject takes the model JSON that getProjectModels gave; afterwards the file counts
		// as closed.
		service.callback(request("saveProject", models.toJSONString()));
		assertEquals("false", service.callback(request("isFileOpen", file.getPath())));
		assertEquals("false", service.callback(request("hasOpenFile")));
		// The value is read straight from the saved zip, without opening the project again.
		assertEquals("某建设公司", ProjectZipUtil.parseZipInfo(file).getItemByName("建设单位").getValue());

		open(file, "综合楼");
		service.callback(request("closeAllProject"));
		assertFalse(service.hasOpenFile());
		// Closing all projects keeps the file on disk.
		assertTrue(file.isFile());
	}
}
