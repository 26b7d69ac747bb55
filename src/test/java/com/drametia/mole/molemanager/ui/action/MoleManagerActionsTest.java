/*
 * Tests menu actions against a launcher that this test starts on a local port: a licence refusal,
 * printing an exported TB file, opening rule documents, the recent-file list the launcher keeps,
 * and decrypting filing files. Each dialog is answered by a timer on the SWT display. The timer is
 * queued before the action runs, because the action blocks in the dialog's event loop and the
 * timer fires inside that loop. startLauncher replaces the program-wide port and privilege
 * service. restore resets the port, the workbench property, the recent files and the OS support
 * service after each test, because these singletons are shared between tests.
 */
package com.drametia.mole.molemanager.ui.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.RecentFileModel;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.service.impl.OSSupportServiceImpl;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.tb.PrintFileDialog;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.mole.molemanager.util.BAUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.report.ReportSchemeItem;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.trans.util.ZTBSystemPersist;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.workbench.standin.LauncherStandIn;
import com.drametia.workbench.standin.PrivilegeHandle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoleManagerActionsTest {

	/**
	 * A fresh directory for each test, so exported files and the workbench folder never leak
	 * between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Stays null unless startLauncher ran, which tells restore whether there is a port to put back
	 * and a launcher to stop.
	 */
	private LauncherStandIn launcher;

	/**
	 * The program port before this test, captured by startLauncher and written back by restore.
	 */
	private Integer oldPort;

	/** Starts the launcher stand-in and points the program's PrivilegeClient at it. */
	private PrivilegeClient startLauncher() {
		launcher = new LauncherStandIn();
		launcher.start(0, 0);
		// The old port is read before setPort overwrites it, otherwise restore could not undo the
		// change.
		oldPort = ApplicationInfo.getPort();
		ApplicationInfo.setPort(launcher.getLauncherPort());
		PrivilegeClient client = new PrivilegeClient();
		// From here on, every action that looks up IPrivilegeService asks this launcher for
		// licences and membership.
		ServiceFactory.registerService(IPrivilegeService.class, client);
		return client;
	}

	@AfterEach
	void restore() {
		if (launcher != null) {
			ApplicationInfo.setPort(oldPort);
			launcher.stop();
		}
		// These reset singletons that some tests change: the workbench folder, the recent list
		// read by MenuHandler, and the OS support service that one test replaces with a recorder.
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
		ProjectHelperManager.getInstance().setRecentFiles(null);
		ServiceFactory.registerService(IOSSupportService.class, new OSSupportServiceImpl());
	}

	/**
	 * Walks the widget tree depth-first in child order, adding every Label's text, including the
	 * control itself if it is a Label.
	 */
	private static void collectLabels(Control control, List<String> texts) {
		if (control instanceof Label) {
			texts.add(((Label) control).getText());
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectLabels(child, texts);
			}
		}
	}

	/** Presses the default button of the next dialog and records the dialog's label texts. */
	private static void answerNextDialog(final Display display, final List<String> texts) {
		// Polls every 300 ms until it finds a visible shell with a default button, answers only
		// that first shell, and then stops rescheduling. It must be queued before the action that
		// opens the dialog, because that action does not return until the button is pressed.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Button button = shell.getDefaultButton();
					if (shell.isVisible() && button != null) {
						collectLabels(shell, texts);
						// Sending Selection straight to the button runs its listeners as a click
						// would, with no real input needed.
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	@Test
	void auditingAProjectIsRefusedWithoutThe厦门审核版Licence() throws Exception {
		startLauncher();
		List<String> texts = new ArrayList<String>();
		answerNextDialog(Display.getDefault(), texts);
		// The launcher grants no licence, so the action opens a message box and blocks here until
		// the timer presses its default button; the label texts are checked afterwards.
		new AuditProjectAction().run(null);
		assertTrue(texts.contains("无操作权限，请检查!"), texts.toString());
	}

	/** Fills the 单位工程汇总表 and 单位工程明细表 of the next print dialog into the texts, then closes the dialog. */
	private static void readNextPrintDialog(final Display display, final List<String> texts) {
		// Works like answerNextDialog, but it recognises the print dialog by the PrintFileDialog
		// stored as the shell's data rather than by a default button.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof PrintFileDialog) {
						PrintFileDialog dialog = (PrintFileDialog) shell.getData();
						ReportCompositeCtrl ctrl = dialog.getReportComposite().getReportCompositeCtrl();
						// The scheme is read through a path relative to the JVM working directory,
						// so the test has to run from the directory that holds the shipped
						// workbench folder.
						ctrl.updateSelectScheme(ReportSchemeUtil.readReportSchemeItem("workbench/SystemData/Report/清单计价.mrs"));
						ctrl.fillPrintList();
						try {
							for (ReportSchemeItem report : ctrl.getPrintScheme().getItemList()) {
								// Only reports whose names start with 单位工程, plus 工程概算表, are
								// filled; their text elements are added in page and element order,
								// which the index-based assertions rely on.
								if (report.getName().startsWith("单位工程") || report.getName().equals("工程概算表")) {
									for (JRPrintPage page : ctrl.fill((ReportItem) report).getPages()) {
										for (JRPrintElement element : page.getElements()) {
											if (element instanceof JRPrintText) {
												texts.add(((JRPrintText) element).getFullText());
											}
										}
									}
								}
							}
						} finally {
							// The dialog is closed even if filling throws; otherwise action.run
							// would never return and the test would hang.
							dialog.close();
						}
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	@Test
	void aTBFileExportedByTheProgramIsPrintedForAPaidUserOnly() throws Exception {
		ZTBFixture.serve(dir.resolve("workbench"));
		// Services are registered after the fixture is served and before the launcher starts, so
		// the export and the print action find them.
		ServiceUtils.registerServices();
		ServiceFactory.registerService(IProgressSettlementService.class, new DefaultPSServiceImpl());
		ServiceFactory.registerService(IProjectOptService.class, new MqdProjectOptService());
		startLauncher();
		try {
			final File file = dir.resolve("办公楼.TB").toFile();
			new ZTBSystemPersist().exportTBFile(ZTBFixture.buildProject(), new ConvertConfig(), file.getPath());
			final List<String> asked = new ArrayList<String>();
			// Overriding openSelectionDialog avoids a real file dialog: it records the first
			// extension filter it was offered and returns the exported file.
			PrintTBAction action = new PrintTBAction() {
				public String openSelectionDialog(String[] namesArray, String[] extArray, Shell shell) {
					asked.add(extArray[0]);
					return file.getPath();
				}
			};
			action.run(null);
			// The first run is made while the launcher says the user is not a member, so the
			// action stops before it ever asks for a file.
			assertTrue(asked.isEmpty(), "an unpaid user is not even asked for a file");

			// Membership is switched on only for the second run and switched off again in the
			// finally block, so later tests see a non-member.
			PrivilegeHandle.setMember(true);
			List<String> texts = new ArrayList<String>();
			readNextPrintDialog(Display.getDefault(), texts);
			action.run(null);
			assertEquals("[*.TB;*.tb]", asked.toString());
			assertTrue(texts.contains("工程名称：办公楼"), texts.toString());
			// Starting at the first listing code, the next eight texts are two rows of code, name,
			// unit and quantity; subList throws if fewer than eight texts follow.
			int at = texts.indexOf("010101001001");
			assertEquals(Arrays.asList("010101001001", "平整场地", "m2", "100", "010101002001", "挖一般土方", "m3", "40"),
					texts.subList(at, at + 8));
			// The text right after the last occurrence of each name is that row's total, taken
			// from a later report. The two totals are 500.0 + 1200.0 = 1700, which is the 分部分项清单合计
			// figure checked below.
			assertEquals("500.0", texts.get(texts.lastIndexOf("平整场地") + 1));
			assertEquals("1200.0", texts.get(texts.lastIndexOf("挖一般土方") + 1));
			assertTrue(texts.contains("1871.53"), texts.toString());
			int fx = texts.indexOf("分部分项清单合计");
			assertEquals(Arrays.asList("分部分项清单合计", "", "", "1700", "土石方工程", "", "", "1700"), texts.subList(fx, fx + 8));
			// -1 shows that printing the TB file did not register it as an open project.
			assertEquals(-1, ProjectHelperManager.getInstance().getProjectHelperIndex(file));
		} finally {
			PrivilegeHandle.setMember(false);
			ZTBFixture.stop();
		}
	}

	@Test
	void aRuleDocumentIsHandedToTheSystemAndAFolderIsNot() throws Exception {
		final List<String> opened = new ArrayList<String>();
		// Records the paths handed to openFile and leaves the other OS calls inert; restore puts
		// the real implementation back.
		ServiceFactory.registerService(IOSSupportService.class, new IOSSupportService() {
			public void openFile(String path) {
				opened.add(path);
			}

			public void openInExplorer(String path) {
			}

			public String getFileCreateTime(File file) {
				return "";
			}

			public int getScrollCount(Event event) {
				return 0;
			}

			public Rectangle getWindowRect(Control control) {
				return new Rectangle(0, 0, 0, 0);
			}
		});
		File docs = dir.resolve("法规文件").toFile();
		docs.mkdirs();
		File pdf = new File(docs, "计价规范.pdf");
		// The document only has to exist as a regular file; its bytes are never read by the test.
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.ISO_8859_1));
		// The folder is tried first. Exactly one recorded path, and that path being the PDF, shows
		// that directories are not passed to openFile.
		new OpenRuleDocAction(docs).run();
		new OpenRuleDocAction(pdf).run();
		assertEquals(1, opened.size());
		assertEquals(pdf.getPath(), opened.get(0));
	}

	/** The launcher answers this notice on its own thread: waits until the list starts with the file. */
	private static void saveRecent(PrivilegeClient client, File list, int appType, String path) throws Exception {
		// saveRecentFile returns before the launcher writes the list, so this polls up to 100
		// times at 20 ms, about two seconds, until the first fileName element names this file. If
		// the time runs out it returns quietly and the test's own assertions catch the failure.
		client.saveRecentFile(appType, path);
		String front = "<fileName>" + new File(path).getName() + "</fileName>";
		for (int i = 0; i < 100; i++) {
			if (list.isFile()) {
				String text = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
				int at = text.indexOf("<fileName>");
				// Only the first fileName element is compared, because the newest entry is written
				// first.
				if (at >= 0 && text.startsWith(front, at)) {
					return;
				}
			}
			Thread.sleep(20);
		}
	}

	@Test
	void recentFilesAreKeptByTheLauncherNewestFirstAndReadIntoTheMenuList() throws Exception {
		File workbench = dir.resolve("workbench").toFile();
		// Pointing the workbench property at the temp folder makes
		// UserData/Config/recentProjects.xml under it the list both sides use.
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		PrivilegeClient client = startLauncher();
		String first = new File(dir.toFile(), "一号楼.dmz").getPath();
		String second = new File(dir.toFile(), "二号楼.dmz").getPath();
		File list = new File(workbench, "UserData/Config/recentProjects.xml");
		// Trace: first, then second, then first again, then the app-type-99 file gives 其他, first,
		// second. The repeated first moves to the front without a duplicate, so three entries
		// remain.
		saveRecent(client, list, ApplicationInfo.ApplicationType, first);
		saveRecent(client, list, ApplicationInfo.ApplicationType, second);
		saveRecent(client, list, ApplicationInfo.ApplicationType, first);
		saveRecent(client, list, 99, new File(dir.toFile(), "其他.dmz").getPath());

		// Reads the launcher's list into ProjectHelperManager, where restore clears it afterwards.
		MenuHandler.iniRecentOpenMenu();
		List<RecentFileModel> recent = ProjectHelperManager.getInstance().getRecentFiles();
		assertEquals(3, recent.size());
		assertEquals(99, recent.get(0).getAppType());
		assertEquals(first, recent.get(1).getFullFilePath());
		// The model's name is the file name without its .dmz extension.
		assertEquals("一号楼", recent.get(1).getName());
		assertEquals(second, recent.get(2).getFullFilePath());
	}

	@Test
	void onlyAFilingFileWithItsHeaderIsDecrypted() throws Exception {
		File project = dir.resolve("办公楼.dmz").toFile();
		Files.write(project.toPath(), "PK not a filing file".getBytes(StandardCharsets.ISO_8859_1));
		File target = dir.resolve("BA/办公楼.dmz").toFile();
		// Content that lacks the filing header returns -2, and a file that does not exist returns
		// -1; neither case creates the target.
		assertEquals(-2, BAUtils.decryptBAFile(project, target));
		assertEquals(-1, BAUtils.decryptBAFile(dir.resolve("无此文件.ba").toFile(), target));
		assertFalse(target.exists());
	}
}
