/*
 * Exercises the export side of ZB and TB tender files against the fixture's library services,
 * which start once before all tests and stop after them. One test runs both export actions and
 * asserts that a global setting is left untouched. The other test drives the export dialog's check
 * boxes into a ConvertConfig and hands it to ZTBSystemPersist, then reads the written file back
 * and checks its XML text.
 */
package com.drametia.mole.trans.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.tb.ui.ExportTBFileAction;
import com.drametia.mole.zb.ui.ExportZBFileAction;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ZB tender files are written from the project as GB18030 XML with the options of the export dialog; unpaid users do not get that far. */
class ZTBFileTest {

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

	/**
	 * GB18030 decodes every GB2312 byte sequence, and GB2312 is what the file header declares.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), Charset.forName("GB18030"));
	}

	@Test
	void unpaidUsersAreRefusedBeforeAnyDialogOrSetting() {
		// Set to a known value first, so the assertion shows that neither action got as far as
		// changing it.
		GlobalParams.getParams().setProperty("MergeCosttabsum", "true");
		new ExportZBFileAction().run(null);
		new ExportTBFileAction().run(null);
		assertEquals("true", GlobalParams.getParams().getProperty("MergeCosttabsum"));
	}

	@Test
	void theZBFileIsWrittenWithTheOptionsChosenInTheExportDialog() throws Exception {
		ExportConfigDialog dialog = new ExportConfigDialog(null, "导出招标文件");
		dialog.config(ExportConfigDialog.QUOTA, true).config(ExportConfigDialog.JG_MATE, true)
				.config(ExportConfigDialog.CTRL_PRICE, false);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Button> boxes = new ArrayList<Button>();
		collectChecks(dialog.getShell(), boxes);
		// Only the three options passed to config get a check box, in the order they were
		// registered, so index 0 is QUOTA.
		assertEquals(3, boxes.size(), "no box for options not registered");
		assertEquals(ExportConfigDialog.QUOTA, boxes.get(0).getText());
		boxes.get(0).setSelection(false);
		// setBlockOnOpen(false) let open return. Firing Selection on the default button acts as
		// the user's press, after which getConfig reflects the boxes: QUOTA unchecked, JG_MATE
		// still true, CTRL_PRICE still false.
		dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, null);
		ConvertConfig config = dialog.getConfig();
		assertFalse(config.isExportQuota());
		assertTrue(config.isExportJGMate());
		assertFalse(config.isExportCtrlPrice());

		File file = dir.resolve("无定额.ZB").toFile();
		new ZTBSystemPersist().exportZBFile(ZTBFixture.buildProject(), config, file.getPath());
		String xml = read(file);
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"GB2312\"?>"));
		assertTrue(xml.contains("<INVITEBIDDINGPROJECT LISTRULE=\"2013\" VER=\"2.0\">"), xml);
		assertTrue(xml.contains("<SOFTID>MOLE</SOFTID>"));
		assertTrue(xml.contains("<SGLENG CODE=\"S01\" NAME=\"一号楼\"><UNITENG CODE=\"U01\" NAME=\"土建工程\" UNITENGTYPE=\"土建\">"));
		assertTrue(xml.contains("<LISTNO MAIN=\"F\">010101002001</LISTNO><LISTNAME>挖一般土方</LISTNAME><UNIT>m3</UNIT><QUANTITY>40</QUANTITY>"));
		// With quota export switched off in the dialog, no quota element group is written.
		assertFalse(xml.contains("QUOTAITEMS"));
	}

	/**
	 * Walks the widget tree depth first, parent before children, so the boxes come out in layout
	 * order.
	 */
	private static void collectChecks(Control control, List<Button> boxes) {
		if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
			boxes.add((Button) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectChecks(child, boxes);
			}
		}
	}
}
