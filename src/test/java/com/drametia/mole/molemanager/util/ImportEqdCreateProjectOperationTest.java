/*
 * Tests turning an eqd file into a saved project file and reading it back. Class-wide setup serves
 * a shared workbench once and registers a privilege client that signs in as a local user. The
 * import runs through a wizard container that executes each step at once, while a display timer
 * confirms any message box until a stop flag is set. The saved file is then registered, loaded
 * through ProjectHelperManager and checked against the totals EqdFixture publishes.
 */
package com.drametia.mole.molemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.eqd.util.EqdFixture;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.molemanager.importproject.ImportParmModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ZTBFixture;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportEqdCreateProjectOperationTest {

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
		ServiceUtils.registerServices();
		// The launcher's sign-in answer (a local user) lets the saved project carry its use record; licences stay refused.
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient() {
			@Override
			public LoginInfo genLoginInfo() {
				LoginInfo info = new LoginInfo();
				info.setKeyId("local");
				info.setLoginDate(new Date());
				return info;
			}
		});
		ServiceFactory.registerService(IProjectOptService.class, new MqdProjectOptService());
	}

	@AfterAll
	static void stop() {
		ZTBFixture.stop();
	}

	/** The new-project wizard's container: runs each step at once on this thread. */
	private static class Container implements IWizardContainer {
		/**
		 * fork and cancelable are ignored: the step runs synchronously on the caller's thread with
		 * a monitor that reports nothing, so the import has finished when importEqdByXstream
		 * returns, and its exceptions reach the test.
		 */
		public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
				throws InvocationTargetException, InterruptedException {
			runnable.run(new NullProgressMonitor());
		}

		/**
		 * No page and no shell are offered; the update methods below do nothing because there is
		 * no wizard dialog to refresh.
		 */
		public IWizardPage getCurrentPage() {
			return null;
		}

		public Shell getShell() {
			return null;
		}

		public void showPage(IWizardPage page) {
		}

		public void updateButtons() {
		}

		public void updateMessage() {
		}

		public void updateTitleBar() {
		}

		public void updateWindowTitle() {
		}
	}

	/** Confirms every message box that opens until stopped. */
	private static void confirmMessages(final Display display, final boolean[] stop) {
		// The one-element array lets the test stop this runnable after it was created. The timer
		// reschedules itself before clicking, so every box that opens during the import is
		// confirmed, not just the first.
		display.timerExec(200, new Runnable() {
			public void run() {
				if (stop[0]) {
					return;
				}
				display.timerExec(200, this);
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getDefaultButton() != null) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		});
	}

	@Test
	void anEqdFileBecomesASavedProject() throws Exception {
		File eqd = new EqdFixture(false).write(new File(dir.toFile(), "办公楼.eqd"), "CIPHER_KEY_PLACEHOLDER", null);
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setName("办公楼");
		pdm.setRuleFileName("福建(清单08)");
		pdm.setUnitCost(true);
		pdm.setPath(new File(dir.toFile(), "办公楼.prj"));
		ImportParmModel parm = new ImportParmModel();
		parm.setFilePath(eqd.getPath());
		// The version comes from a fixture built with the same flag as the one that wrote the
		// file, so both match.
		parm.setFileVerTemp(new EqdFixture(false).fileVer());
		parm.setContainer(new Container());

		boolean[] stop = new boolean[1];
		confirmMessages(Display.getDefault(), stop);
		boolean imported;
		try {
			imported = new ImportEqdCreateProjectOperation().importEqdByXstream(pdm, parm);
		} finally {
			// Setting the flag in finally stops the clicking even if the import throws, so dialogs
			// in later tests are left alone.
			stop[0] = true;
		}
		assertTrue(imported);

		File saved = new File(dir.toFile(), "办公楼.prj");
		assertTrue(saved.length() > 0);
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectDataModel reopened = new ProjectDataModel();
		reopened.setPath(saved);
		ProjectHelper helper = new ProjectHelper(reopened);
		// The helper is registered and made active before loadProject, in the same order
		// InstallDirFixture.open uses.
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		try {
			manager.loadProject(helper);
			Project project = helper.getProject();
			List<Listing> listings = project.getChildrenByClass(Listing.class);
			assertEquals(2, listings.size());
			// The second listing is the one with quantity 40; the totals are compared with a small
			// tolerance because they are doubles.
			assertEquals(40, listings.get(1).getQty(), 1e-9);
			assertEquals(EqdFixture.LISTING2_TOTAL, listings.get(1).getTotal(), 1e-6);
			assertEquals(EqdFixture.TOTAL, project.getTotal(), 1e-6);
		} finally {
			// Closing everything leaves the ProjectHelperManager singleton empty for other tests.
			manager.closeAllProject();
		}
	}
}
