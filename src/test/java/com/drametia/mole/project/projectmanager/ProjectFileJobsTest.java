/*
 * Tests the project-file lifecycle through ProjectHelperManager. Covered cases are creating from a
 * cost quota, save, close and reopen, the open limit, save-as and templates, combining projects,
 * dirty marking by commands, backups, auto-save recovery, close prompts, version updaters, access
 * control and passwords. Each test gets a fresh install with CostQuota and closes everything
 * afterwards. Tests that meet dialogs queue a self-rescheduling display timer that finds shells by
 * title or default button and clicks through notifyListeners, then cancel it with timerExec(-1,
 * ...). find locates widgets by type and button text.
 */
package com.drametia.mole.project.projectmanager;

import static com.drametia.mole.project.projectmanager.InstallDirFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.dialog.CheckPasswordDialog;
import com.drametia.mole.project.projectoperate.AutoSaveUtils;
import com.drametia.mole.project.projectoperate.ProjectCtrl;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tuple.Tuples;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.mole.molemanager.filemanage.action.NewProjectByTempAction;
import com.drametia.support.progress.JobProgress;
import com.drametia.mole.molemanager.sumprojects.SumProjectBuilder;
import com.drametia.mole.molemanager.util.ProjectCommandKeyFetcher;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CloseAllProjectAction;
import com.drametia.atom.shell.project.OpenProjectListDialog;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.ui.action.OpenFileAction;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileJobsTest {

	/**
	 * The cost quota every model is built from; newly built projects are checked to carry this
	 * name.
	 */
	static final String COST_QUOTA = "福建(17费用定额)";

	@TempDir
	Path dir;

	File workbench;

	@BeforeEach
	void installDirectory() throws Exception {
		workbench = InstallDirFixture.install(dir, "CostQuota");
	}

	@AfterEach
	void closeAll() {
		InstallDirFixture.uninstall();
	}

	/**
	 * Builds a listing-type model with two unit projects separated by ";;", which is why new
	 * projects hold a sub-project with two children.
	 */
	static ProjectDataModel newModel(File file, String name) {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(file);
		pdm.setName(name);
		pdm.setRuleFileName(COST_QUOTA);
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		pdm.setUnitPrjList("土建工程;;安装工程");
		return pdm;
	}

	@Test
	void newProjectIsBuiltFromTheCostQuotaSavedClosedAndReopened() throws Exception {
		File file = dir.resolve("办公楼.prj").toFile();
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// Opening a model whose file does not yet exist builds the project from the cost quota and
		// saves it, which the next assertions check.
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
		assertTrue(manager.saveProject(helper));
		assertTrue(manager.closeProject(file));
		assertFalse(manager.isOpen(file));

		// The survey size is taken before reopening, to show that loading the file neither drops
		// nor duplicates survey items.
		int items = project.getSurvey().getSurveyItems().size();
		ProjectHelper reopened = open(newModel(file, "办公楼"));
		assertEquals("某建设公司", SurveyUtil.getSurveyItemValue(reopened.getProject().getSurvey(), "建设单位"));
		assertEquals(items, reopened.getProject().getSurvey().getSurveyItems().size());
		assertEquals(2, ((SubProject) reopened.getProject().getItem(0)).subSize());
		assertNotNull(reopened.getProject().getItem(0).getOwner());
	}

	@Test
	void anOpenProjectIsFoundByItsPathAndTheOpenLimitHolds() throws Exception {
		File file = dir.resolve("一号楼.prj").toFile();
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// With a limit of 1, the count is not over before any project opens and is over once one
		// project is open.
		GlobalParams.getParams().setProperty("MAX_OPEN_PRJ_COUNT", "1");
		assertFalse(manager.overMaxCntPrj());
		ProjectHelper helper = open(newModel(file, "一号楼"));

		// A new model holding a new File with the same path finds the same helper, so lookup goes
		// by path rather than by model object.
		assertSame(helper, manager.getProjectHelper(newModel(new File(file.getPath()), "一号楼")));
		assertTrue(manager.overMaxCntPrj());
		manager.closeAllProject();
		assertFalse(manager.overMaxCntPrj());
		assertNull(manager.getProjectHelper(file));
	}

	@Test
	void saveAsSaveAsTemplateAndSaveAllWriteTheirFiles() throws Exception {
		File file = dir.resolve("四号楼.prj").toFile();
		File other = dir.resolve("五号楼.prj").toFile();
		File copy = dir.resolve("另存/四号楼副本.prj").toFile();
		File template = dir.resolve("模板/住宅.prj").toFile();
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = open(newModel(file, "四号楼"));
		ProjectHelper second = open(newModel(other, "五号楼"));

		// After save-as the open helper follows the copy's path, which is why the template is then
		// saved from copy.
		manager.saveAsProject(file, copy);
		assertSame(helper, manager.getProjectHelper(copy));
		assertEquals("四号楼", ProjectZipUtil.parseZipInfo(copy).getItemByName("工程名称").getValue());

		manager.saveAsTemplate(copy, template);
		assertEquals("四号楼", ProjectZipUtil.parseZipInfo(template).getItemByName("工程名称").getValue());

		SurveyUtil.setSurveyValue(second.getProject().getSurvey(), "建设单位", "批量保存");
		// saveAllProject writes the unsaved change in the second project; reopening after closeAll
		// shows it was written.
		manager.saveAllProject();
		manager.closeAllProject();
		assertEquals("批量保存", SurveyUtil.getSurveyItemValue(open(newModel(other, "五号楼")).getProject().getSurvey(), "建设单位"));
	}

	@Test
	void aProjectSavedAsTemplateGivesANewProjectWithItsContent() throws Exception {
		File file = dir.resolve("七号楼.prj").toFile();
		File template = dir.resolve("模板/七号楼.dmt").toFile();
		File created = dir.resolve("新建/八号楼.prj").toFile();
		SurveyUtil.setSurveyValue(open(newModel(file, "七号楼")).getProject().getSurvey(), "建设单位", "模板单位");
		ProjectHelperManager.getInstance().saveAsTemplate(file, template);
		// Saving as a template writes the file without registering an open helper for it.
		assertNull(ProjectHelperManager.getInstance().getProjectHelper(template));

		TemplateSettingModel settings = new TemplateSettingModel();
		settings.setTemplate(template);
		settings.setSaveURL(created.getPath());
		settings.setCode("T01");
		settings.setProjectName("八号楼");
		ProjectHelper helper = new ProjectHelper(null);
		// loadTemplate is private, so reflection calls it with the template's survey header, the
		// settings, a silent progress monitor and an empty file list; it fills the helper's model.
		Method load = NewProjectByTempAction.class.getDeclaredMethod("loadTemplate", Survey.class, TemplateSettingModel.class, JobProgress.class, ProjectHelper.class, List.class);
		load.setAccessible(true);
		load.invoke(new NewProjectByTempAction(null), ProjectZipUtil.parseZipInfo(template), settings, new JobProgress(new NullProgressMonitor()), helper, new ArrayList<File>());
		// The helper is removed and only its filled model is kept; open then registers and loads a
		// new helper for that model.
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
		ProjectDataModel pdm = helper.getCurPrjDataModel();
		Project project = open(pdm).getProject();
		assertEquals(created, pdm.getSavePath());
		assertEquals("八号楼", project.getName());
		// The settings' code ends up in the 工程编号 survey item, and the template's 建设单位 carries
		// over.
		assertEquals("T01", SurveyUtil.getSurveyItemValue(project.getSurvey(), "工程编号"));
		assertEquals("模板单位", SurveyUtil.getSurveyItemValue(project.getSurvey(), "建设单位"));
		assertEquals(2, ((SubProject) project.getItem(0)).subSize());
	}

	@Test
	void combiningProjectsPutsTheirSubProjectsUnderOneProject() throws Exception {
		File first = dir.resolve("甲.prj").toFile();
		File second = dir.resolve("乙.prj").toFile();
		open(newModel(first, "甲"));
		open(newModel(second, "乙"));
		// Both files are saved and closed first, because the builder is given only their paths.
		ProjectHelperManager.getInstance().closeAllProject();

		Project sum = new SumProjectBuilder().assemblePrjInfo(Arrays.asList(first, second));
		assertEquals(2, sum.subSize());
		// Both sources are built from the same quota, yet the combined sub-projects get distinct
		// ids.
		assertFalse(sum.getItem(0).getId() == sum.getItem(1).getId());
		assertSame(sum, sum.getMaterialList().getOwner());
	}

	@Test
	void aCommandOrItsUndoMarksTheActiveProjectChanged() throws Exception {
		final Project project = open(newModel(dir.resolve("九号楼.prj").toFile(), "九号楼")).getProject();
		assertFalse(project.isDirty());
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		// With this fetcher set, executing or undoing a command marks the active project dirty; it
		// is reset in finally so the singleton does not keep it for other tests.
		history.setKeyFetcher(new ProjectCommandKeyFetcher());
		try {
			history.execute(new UndoableCommand() {
				public Result execute() {
					SurveyUtil.setSurveyValue(project.getSurvey(), "建设单位", "命令修改");
					return Result.ok();
				}

				public Result undo() {
					SurveyUtil.setSurveyValue(project.getSurvey(), "建设单位", "");
					return Result.ok();
				}
			});
			// Trace: execute makes the project dirty, save makes it clean, and undo makes it dirty
			// again.
			assertTrue(project.isDirty());
			assertTrue(ProjectHelperManager.getInstance().saveProject(ProjectHelperManager.getInstance().getActiveProjectHelper()));
			assertFalse(project.isDirty());
			history.undo();
			assertTrue(project.isDirty());
		} finally {
			history.setKeyFetcher(null);
		}
	}

	@Test
	void savingAgainBacksUpTheOldFileAndDropsTheOldestBackup() throws Exception {
		File file = dir.resolve("二号楼.prj").toFile();
		// With two kept backups, the two written below plus the one this save creates make three,
		// so the oldest is dropped and two remain.
		GlobalParams.getParams().setProperty("BACKUP_COUNT", "2");
		ProjectHelper helper = open(newModel(file, "二号楼"));
		BackupManager backups = new BackupManager(file.getParent(), file.getName());
		File folder = BackupManager.getBackupFolderPath(file);
		folder.mkdirs();
		// Backup names are the file name, the MD5 of its full path and a 14-digit timestamp,
		// joined by dots; the timestamp decides which backup is oldest.
		String prefix = file.getName() + "." + MD5Util.getMD5(file.getPath()) + ".";
		File oldest = new File(folder, prefix + "20200101080000");
		FileUtils.writeStringToFile(oldest, "old", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, prefix + "20200102080000"), "old", "UTF-8");

		// Marking the project dirty makes saveProject write the file and back up the old one.
		helper.getProject().setDirty(true);
		assertTrue(ProjectHelperManager.getInstance().saveProject(helper));

		List<File> files = backups.getBackupFiles();
		assertEquals(2, files.size());
		assertFalse(oldest.exists());
		// The first listed backup is the one just created from the real project file, not the
		// "old" text files.
		assertEquals("二号楼", ProjectZipUtil.parseZipInfo(files.get(0)).getItemByName("工程名称").getValue());
	}

	@Test
	void historyBackupsAreListedAfterTheOtherBackups() throws Exception {
		File file = dir.resolve("三号楼.prj").toFile();
		File folder = BackupManager.getBackupFolderPath(file);
		folder.mkdirs();
		String prefix = file.getName() + "." + MD5Util.getMD5(file.getPath()) + ".";
		File backup = new File(folder, prefix + "20200102080000");
		// The history backup carries the BACKUP_HISTORY suffix; it is older than the other backup
		// yet is listed after it.
		File history = new File(folder, prefix + "20200101080000." + BackupManager.BACKUP_HISTORY);
		FileUtils.writeStringToFile(backup, "old", "UTF-8");
		FileUtils.writeStringToFile(history, "old", "UTF-8");

		assertEquals(Arrays.asList(backup, history), new BackupManager(file.getParent(), file.getName()).getBackupFiles());
	}

	@Test
	void anAutoSavedCopyIsOfferedOnTheNextOpenAndBackedUpOnClose() throws Exception {
		File file = dir.resolve("三号楼.prj").toFile();
		ProjectDataModel pdm = newModel(file, "三号楼");
		ProjectHelper helper = open(pdm);
		SurveyUtil.setSurveyValue(helper.getProject().getSurvey(), "建设单位", "未保存的修改");
		// doAutoSave is private and is called through reflection to write the disaster copy
		// without waiting for an auto-save timer.
		Method autoSave = ProjectCtrl.class.getDeclaredMethod("doAutoSave", Project.class);
		autoSave.setAccessible(true);
		autoSave.invoke(helper.getProjectCtrl(), helper.getProject());

		assertTrue(AutoSaveUtils.isAutoSaveDisasterFileExist(pdm));
		ProjectDataModel restore = newModel(AutoSaveUtils.genAutoSaveDisasterFilePath(pdm), "三号楼");
		ProjectHelper restored = new ProjectHelper(restore);
		// A fresh ProjectCtrl is attached before getProject reads the auto-saved copy, which still
		// holds the unsaved change.
		restored.setProjectCtrl(new ProjectCtrl());
		assertEquals("未保存的修改", SurveyUtil.getSurveyItemValue(restored.getProject().getSurvey(), "建设单位"));

		// Closing removes the auto-save copy and leaves exactly one backup.
		ProjectHelperManager.getInstance().closeProject(file);
		assertFalse(AutoSaveUtils.isAutoSaveDisasterFileExist(pdm));
		assertEquals(1, new BackupManager(file.getParent(), file.getName()).getBackupFiles().size());
	}

	@Test
	void closingAChangedProjectAsksToSaveItAndCancelKeepsItOpen() throws Exception {
		File file = dir.resolve("六号楼.prj").toFile();
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		final Display display = Display.getDefault();
		// Arrays let the timer read the reply and count the prompts after the runnable was
		// created.
		final String[] reply = { "取消" };
		final int[] asked = { 0 };
		Runnable answerer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only shells titled 保存工程 are answered, using the button whose text is the
					// current reply; the runnable keeps rescheduling itself every 100 ms until it
					// is cancelled.
					if (shell.isVisible() && "保存工程".equals(shell.getText())) {
						asked[0]++;
						find(shell, Button.class, reply[0]).notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answerer);

		open(newModel(file, "六号楼"));
		assertTrue(CloseAllProjectAction.doCloseAllProject());
		// An unchanged project closes without a prompt, so the count stays 0.
		assertEquals(0, asked[0]);

		SurveyUtil.setSurveyValue(open(newModel(file, "六号楼")).getProject().getSurvey(), "建设单位", "关闭前修改");
		// Marking the active view dirty is what makes closing ask to save.
		ProjectViewUtils.setActiveDirty(true);
		// 取消 makes the close fail and the project stays open; the reply is then switched to 是,
		// which saves and closes, for two prompts in all.
		assertFalse(CloseAllProjectAction.doCloseAllProject());
		assertTrue(manager.isOpen(file));
		reply[0] = "是";
		assertTrue(CloseAllProjectAction.doCloseAllProject());
		assertEquals(2, asked[0]);
		assertFalse(manager.isOpen(file));
		// The answerer is cancelled before reopening, so the reopen's dialogs are not touched.
		display.timerExec(-1, answerer);
		assertEquals("关闭前修改", SurveyUtil.getSurveyItemValue(open(newModel(file, "六号楼")).getProject().getSurvey(), "建设单位"));
	}

	@Test
	void aProjectThatFailsToSaveAtExitKeepsTheSaveListOpen() throws Exception {
		File file = dir.resolve("七号楼.prj").toFile();
		open(newModel(file, "七号楼")).getProject().setDirty(true);
		// Replacing the file with a directory of the same name makes the save at exit fail.
		assertTrue(file.delete() && file.mkdir());
		final Display display = Display.getDefault();
		final int[] oks = { 0 };
		Runnable answerer = new Runnable() {
			public void run() {
				display.timerExec(100, this);
				List<Shell> shown = new ArrayList<Shell>();
				for (Shell shell : display.getShells()) {
					if (shell.isVisible()) {
						shown.add(shell);
					}
				}
				// Any dialog without a table, other than the 保存工程中 progress shell, gets its
				// default button. The list dialog is answered only while it is the only visible
				// shell: first OK, which tries the save that fails, then Cancel, giving a CANCEL
				// result after two presses.
				for (Shell shell : shown) {
					if (find(shell, Table.class, null) == null && !"保存工程中".equals(shell.getText())
							&& shell.getDefaultButton() != null) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					} else if (find(shell, Table.class, null) != null && shown.size() == 1) {
						String button = oks[0]++ == 0 ? IDialogConstants.OK_LABEL : IDialogConstants.CANCEL_LABEL;
						find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		};
		display.timerExec(100, answerer);
		int result = new OpenProjectListDialog(null).open();
		display.timerExec(-1, answerer);
		assertEquals(Window.CANCEL, result);
		assertEquals(2, oks[0]);
	}

	@Test
	void anOlderFileRunsTheUpdatersOfItsVersionAndTakesTheNewerCostQuota() throws Exception {
		File file = dir.resolve("旧工程.prj").toFile();
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = open(newModel(file, "旧工程"));
		Project project = helper.getProject();
		// This turns a fresh project into one that looks older: a 单价 precision rule without
		// branches, quota version 2.2, and the 合计 and 平米经济指标 survey items removed.
		RuleList precision = new RuleList();
		precision.addItem(new Rule("DJ", "单价"));
		project.setPrecisionRules(precision);
		project.getCostQuota().setVersion("2.2");
		for (BaseItem item : project.getChildItemByClass(new Class[] { ISurvey.class })) {
			((ISurvey) item).getSurvey().removeItemByName("合计");
			((ISurvey) item).getSurvey().removeItemByName("平米经济指标");
		}
		project.getSurvey().removeItemByName("平米经济指标");
		assertTrue(manager.saveProject(helper));
		manager.closeProject(file);

		Project current = open(newModel(file, "旧工程")).getProject();
		// A file saved at the current version runs no updater, so the rule gains no
		// JXQuotaMaterial branch.
		assertNull(current.getPrecisionRules().findRule("单价").getBranch("className", "JXQuotaMaterial"));
		manager.closeProject(file);

		// With the header rewritten to 9.8, opening runs the updaters newer than 9.8: the rule
		// gains a branch with value "2", and the quota sync raises version 2.2 to 2.3.
		rewriteHeaderVersion(file, "9.8");
		Project old = open(newModel(file, "旧工程")).getProject();
		assertEquals("2", old.getPrecisionRules().findRule("单价").getBranch("className", "JXQuotaMaterial").getValue());
		CostQuotaVerManager.trySyncToNewVersion(old);
		assertEquals("2.3", old.getCostQuota().getVersion());
		manager.closeProject(file);

		// With the header at 1.03, the earlier updaters also run and put back the 平米经济指标 items on
		// the spec listing and on the project.
		rewriteHeaderVersion(file, "1.03");
		ProjectHelper early = open(newModel(file, "旧工程"));
		SpecListing spec = (SpecListing) early.getProject().getChildItemByClass(new Class[] { SpecListing.class }).get(0);
		assertNotNull(spec.getSurvey().getItemByName("平米经济指标"));
		assertNotNull(early.getProject().getSurvey().getItemByName("平米经济指标"));
		assertTrue(manager.saveProject(early));
		ProjectContentService.getEncryProjectContent(file);
		// The current version is pinned at 9.10, so 9.8 and 1.03 both count as older than it.
		assertEquals("9.10", ProjectFileConstant.CUR_PROJECT_VERSINO);
	}

	/**
	 * getEncryProjectContent gives the offset where the encrypted content starts. The content is
	 * decrypted into content.zip with the crypt chosen for the given version, then re-encrypted
	 * over the file behind a header built from the file's survey and that version.
	 */
	private void rewriteHeaderVersion(File file, String version) throws Exception {
		int start = ProjectContentService.getEncryProjectContent(file);
		File zip = dir.resolve("content.zip").toFile();
		ProjectCryptManager.getProjectCrypt(version).decryptProjectContent(file, start, zip);
		ProjectCryptManager.getProjectCrypt(version).encryptProject(
				ProjectContentService.getProjectHeader(ProjectZipUtil.parseZipInfo(file), version), zip, file);
	}

	@Test
	void projectsOfOthersStayLockedWhileTheLauncherRefuses() throws Exception {
		ProjectHelper helper = open(newModel(dir.resolve("保密.prj").toFile(), "保密"));
		Project project = helper.getProject();
		// The project belongs to another unit and is limited to an empty list of authorized
		// persons, so with no licence the user is not among them.
		SettingPerson person = new SettingPerson();
		person.setId("其他单位");
		project.setPerson(person);
		AccessControl control = new AccessControl();
		control.setType(AccessControl.AccessControlType.AUTHORIZED);
		control.setAuthorizedPersons(new Tuples<String, String>());
		project.setAccessControl(control);

		// Any message box raised by the refusals is confirmed so the checks below do not block.
		Runnable answerer = answerMessages(Display.getDefault());
		assertFalse(AccessControlHandler.handlerOpen(project));
		assertFalse(AccessControlHandler.handlerSave(project));
		assertFalse(ProjectHelperManager.getInstance().saveProject(helper));
		Display.getDefault().timerExec(-1, answerer);
	}

	@Test
	void anEncryptedProjectOpensOnlyWithItsPasswordWithinThreeTries() throws Exception {
		File file = dir.resolve("加密.prj").toFile();
		ProjectDataModel pdm = newModel(file, "加密");
		// The model stores getPwd("secret") rather than the plain password, and the dialog checks
		// typed passwords against it.
		pdm.setPassWord(new MqdProjectOptService().getPwd("secret"));
		open(pdm);
		ProjectHelperManager.getInstance().closeProject(file);
		// A model whose file does not exist is reported as not encrypted.
		assertFalse(new CheckPasswordDialog(null, newModel(dir.resolve("无.prj").toFile(), "无")).isEncrypted());

		Display display = Display.getDefault();
		Runnable answerer = answerMessages(display);
		// Three wrong tries close the dialog with CANCEL, while a wrong try followed by the right
		// password ends with OK.
		CheckPasswordDialog refused = tryPasswords(newModel(file, "加密"), "a", "b", "c");
		assertEquals(Window.CANCEL, refused.getReturnCode());
		CheckPasswordDialog accepted = tryPasswords(newModel(file, "加密"), "a", "secret");
		assertEquals(Window.OK, accepted.getReturnCode());
		display.timerExec(-1, answerer);
	}

	@Test
	void openingAnEncryptedFileFromTheMenuAsksForItsPassword() throws Exception {
		File file = dir.resolve("菜单加密.prj").toFile();
		ProjectDataModel pdm = newModel(file, "菜单加密");
		pdm.setPassWord(new MqdProjectOptService().getPwd("secret"));
		open(pdm);
		ProjectHelperManager.getInstance().closeProject(file);

		final Display display = Display.getDefault();
		final int[] asked = { 0 };
		// Cancels every 密码验证 dialog and counts them; a count of one and a closed project show the
		// menu action asked exactly once and gave up.
		Runnable canceller = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && "密码验证".equals(shell.getText())) {
						asked[0]++;
						find(shell, Button.class, "取消(&C)").notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, canceller);
		new OpenFileAction(file.getPath(), false).run();
		display.timerExec(-1, canceller);

		assertEquals(1, asked[0]);
		assertFalse(ProjectHelperManager.getInstance().isOpen(file));
	}

	private static CheckPasswordDialog tryPasswords(ProjectDataModel pdm, String... passwords) {
		CheckPasswordDialog dialog = new CheckPasswordDialog(null, pdm);
		assertTrue(dialog.isEncrypted());
		// With blocking off, open returns at once, so the test can type into the dialog and press
		// its button on this thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		for (String password : passwords) {
			// The first Text in the dialog is taken as the password field.
			find(shell, Text.class, null).setText(password);
			find(shell, Button.class, "确定(&O)").notifyListeners(SWT.Selection, new Event());
		}
		return dialog;
	}

	/**
	 * Searches depth-first and returns the first match. A null text matches any widget of the
	 * type, while a non-null text is compared by reading the child as a Button, so text is only
	 * meaningful when the type is Button.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Answers every message box with its first button (重试, 确定) while the test runs. */
	private static Runnable answerMessages(final Display display) {
		// Every visible dialog except 密码验证 gets its default button, every 100 ms until the test
		// cancels the returned runnable. The password dialog is skipped so tryPasswords can drive
		// it.
		Runnable answerer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && !"密码验证".equals(shell.getText()) && shell.getDefaultButton() != null) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answerer);
		return answerer;
	}
}
