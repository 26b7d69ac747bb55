/*
 * Shared setup for the exchange-file tests. serve starts a LauncherStandIn, points ApplicationInfo
 * at its port, starts ZTBFixture, registers the services the importers look up and turns off the
 * AUTO_SAVE_START parameter. stop undoes these steps in reverse, so each serve must be paired with
 * one stop. buildProject and onShippedMaterials give projects that can be priced against the
 * shipped libraries. export writes a BIM file, and answerMessages dismisses information boxes
 * while a test runs.
 */
package com.drametia.mole.ss.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.workbench.standin.LauncherStandIn;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Test projects for the exchange files (listings with a library quota), the install directory's libraries, the program's services and the launcher stand-in that signs saved projects. */
public class SSFixture {

	/**
	 * The launcher is held from serve until stop; the field is static, so only one serve can be
	 * active at a time.
	 */
	private static LauncherStandIn launcher;

	/**
	 * Holds the port ApplicationInfo had before serve, so stop can put it back.
	 */
	private static Integer oldPort;

	public static void serve(Path workbench) throws Exception {
		launcher = new LauncherStandIn();
		launcher.start(0, 0);
		oldPort = ApplicationInfo.getPort();
		// ApplicationInfo is pointed at the port the launcher actually got, which is read only
		// after start has returned.
		ApplicationInfo.setPort(launcher.getLauncherPort());
		ZTBFixture.serve(workbench);
		ServiceUtils.registerServices();
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient());
		ServiceFactory.registerService(IProjectOptService.class, new MqdProjectOptService());
		GlobalParams.getParams().setBoolParam("AUTO_SAVE_START", false);
	}

	public static void stop() {
		// Projects left open in ProjectHelperManager are closed before ZTBFixture and the launcher
		// they depend on are stopped.
		ProjectHelperManager.getInstance().closeAllProject();
		ZTBFixture.stop();
		ApplicationInfo.setPort(oldPort);
		launcher.stop();
	}

	/** The fixture's project on the shipped material library, with a library quota (TJ02 A1-39) under its first listing. */
	public static Project buildProject() {
		Project project = onShippedMaterials(ZTBFixture.buildProject());
		Listing listing = project.getChildrenByClass(Listing.class).get(0);
		// The quota is added to the listing before it takes an ID from the project. Its quantity
		// is given by the expression QDL, and its unit is 100m2.
		listing.setCalcType(CalcType.TOTAL_PRICE);
		Quota quota = new Quota();
		listing.add(quota);
		quota.setId(project.genUniqueID());
		quota.setCode("A1-39");
		quota.setQuotaDef("TJ02");
		quota.setName("平整场地");
		quota.setCalcUnit("100m2");
		quota.setQtyExpr("QDL");
		// Generates the quota's contents from the library; BimImporterTest requires the resulting
		// total to be positive.
		QuotaContentGenerator.generateQuotaContent(quota, false);
		// Quantities are recalculated before prices, the same order the tests use after an import.
		project.reCalcAllQty();
		project.calc();
		return project;
	}

	/** The project on the one material library the install directory ships. */
	public static Project onShippedMaterials(Project project) {
		// Only the project parameter naming the material source is changed, and the same project
		// is returned so calls can be chained.
		project.getProjectParam().setStringParam(MateDestUtil.SOURCE_KEY_PARAM, MateDest.MateDB.XMMATERIAL.getKey());
		return project;
	}

	public static File export(Project project, Path dir) {
		// The file name is fixed, so a second export into the same directory overwrites the first.
		File file = dir.resolve("办公楼.bqi").toFile();
		SSInfoHolder holder = new SSInfoHolder();
		holder.setBimFile(true);
		new BimImporter(project, holder, ModifyZCOrSBUtil.getSyncProc()).exportBimFile(file.getPath());
		return file;
	}

	/** Answers every information box with its default button while the test runs. */
	public static Runnable answerMessages(final Display display) {
		Runnable answerer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only visible shells titled 提示 that have a default button are answered; any
					// other dialog stays open.
					if (shell.isVisible() && "提示".equals(shell.getText()) && shell.getDefaultButton() != null) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
				// The runnable re-arms every 20 ms until the caller cancels it with
				// display.timerExec(-1, answerer), which is why the Runnable is returned.
				display.timerExec(20, this);
			}
		};
		display.timerExec(20, answerer);
		return answerer;
	}
}
