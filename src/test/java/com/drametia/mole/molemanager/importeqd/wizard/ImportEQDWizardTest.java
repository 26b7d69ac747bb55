/*
 * Drives ImportEQDWizard end to end. It writes an .eqd file with EqdFixture, types its path into
 * the settings composite, picks the second city and finishes. Services are registered once for the
 * class: ZTBFixture serves the workbench, a privilege service that refuses is installed, and
 * MqdProjectOptService handles project operations. The static import path is set to a folder under
 * the temp directory. The saved project must appear there, named after the eqd file plus
 * FileExtension.FILE_EXTENSION, and the model must carry the rule file 厦门(清单08).
 */
package com.drametia.mole.molemanager.importeqd.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.eqd.util.EqdFixture;
import com.drametia.mole.molemanager.importproject.ImportEQDSettingComposite;
import com.drametia.mole.trans.util.ZTBFixture;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportEQDWizardTest {

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
		ServiceUtils.registerServices();
		EqdFixture.registerRefusingPrivileges();
		ServiceFactory.registerService(IProjectOptService.class, new MqdProjectOptService());
	}

	@AfterAll
	static void stop() {
		ZTBFixture.stop();
		// The test changes the static import path, so it is set back to "" once the class is done.
		SystemPathInfo.setImportPath("");
	}

	@Test
	void finishingTheWizardSavesTheImportedProjectInTheImportFolder() throws Exception {
		File eqd = new EqdFixture(true).write(new File(dir.toFile(), "办公楼.eqd"), "TEst08CipherHandler", null);
		File folder = new File(dir.toFile(), "工程");
		SystemPathInfo.setImportPath(folder.getPath());
		final Display display = Display.getDefault();
		ImportEQDWizard wizard = new ImportEQDWizard();
		WizardDialog dialog = new WizardDialog(new Shell(display), wizard);
		dialog.create();
		ImportEQDSettingComposite settings = wizard.getImportEQDSettingPage().getImportEQDSettingComposise();
		settings.getTxtFilePath().setText(eqd.getPath());
		// If the list has fewer than two entries, 厦门市 is added so that select(1), which picks the
		// second entry, has an item to choose.
		if (settings.getCity().getItemCount() < 2) {
			settings.getCity().add("厦门市");
		}
		settings.getCity().select(1);
		final boolean[] stop = new boolean[1];
		// Every 200 ms, until stop is set, this presses the default button of the first visible
		// shell that has one, whatever its label, so message boxes during finishing do not block.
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
		try {
			assertTrue(wizard.performFinish());
		} finally {
			// In finally so polling stops and the dialog closes even when the assertion fails.
			stop[0] = true;
			dialog.close();
		}
		File saved = new File(folder, "办公楼" + FileExtension.FILE_EXTENSION);
		// File.length gives 0 for a missing file, so this check fails both for an absent file and
		// for an empty one; the path is shown in the message.
		assertTrue(saved.length() > 0, saved.getPath());
		assertEquals("厦门(清单08)", wizard.getPdm().getRuleFileName());
	}
}
