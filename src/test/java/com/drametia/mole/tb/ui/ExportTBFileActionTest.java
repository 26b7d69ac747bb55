/*
 * Checks that exporting a TB file for a project on the 16 cost quota goes through a version
 * dialog. A timer finds the dialog by its title, selects the second radio button and presses the
 * default button. The returned config must then hold TB_V1_0, and the written file must name the
 * 16 stylesheet and carry VER 1.0 on its root element.
 */
package com.drametia.mole.tb.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.trans.util.ZTBSystemPersist;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A 2016-quota project asks which TB version to write, and the file carries the chosen version. */
class ExportTBFileActionTest {

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
	}

	@AfterAll
	static void stop() {
		ZTBFixture.stop();
	}

	private static void collectRadios(Control control, java.util.List<Button> radios) {
		// Radio buttons are collected in widget-tree order, so indexes 0 and 1 follow the order in
		// which the dialog creates them.
		if (control instanceof Button && (control.getStyle() & SWT.RADIO) != 0) {
			radios.add((Button) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectRadios(child, radios);
			}
		}
	}

	@Test
	void the2016VersionChosenInTheDialogIsWritten() throws Exception {
		Project project = ZTBFixture.buildProject();
		// Both the cost quota object's name and the project's cost-quota name are set, so the
		// project reads as a 16-quota project either way.
		project.getCostQuota().setName("福建(16费用定额)");
		project.setCostQuotaName("福建(16费用定额)");
		final Display display = Display.getDefault();
		// The runnable polls every 300 ms until the dialog is visible, answers it once and then
		// stops re-arming. buildConvertConfig blocks inside that dialog until the answer arrives.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("导出投标文件".equals(shell.getText()) && shell.isVisible()) {
						java.util.List<Button> radios = new java.util.ArrayList<Button>();
						collectRadios(shell, radios);
						// The first radio is cleared by hand because a programmatic setSelection
						// in SWT neither deselects sibling radios nor fires a selection event.
						radios.get(0).setSelection(false);
						radios.get(1).setSelection(true);
						shell.getDefaultButton().notifyListeners(SWT.Selection, null);
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
		ConvertConfig config = new ExportTBFileAction().buildConvertConfig(project);
		// Choosing the second radio must yield TB_V1_0.
		assertEquals(ConvertConfig.TB_TYPE.TB_V1_0, config.getTbType());

		File file = dir.resolve("办公楼.TB").toFile();
		new ZTBSystemPersist().exportTBFile(project, config, file.getPath());
		// The file is decoded as GB18030 before the text is searched for the stylesheet name and
		// the root element's attributes.
		String xml = new String(Files.readAllBytes(file.toPath()), Charset.forName("GB18030"));
		assertTrue(xml.contains("QDExportPrj16.xsl"));
		assertTrue(xml.contains("<BIDDINGPROJECT LISTRULE=\"2013\" VER=\"1.0\">"), xml.substring(0, 300));
	}
}
