/*
 * Builds a project with main-control items and runs each export action's private exportXLSFile
 * into a temporary .xls file through reflection. While the export runs, a display timer closes
 * whatever new shell it opens. The workbook is then read back with POI, and the test checks the
 * sheet counts, cell texts, and the formulas written beside the quantities. The class-level setup
 * starts ZTBFixture once over a static directory.
 */
package com.drametia.mole.bid.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.trans.util.ZTBFixture;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Longyan and Zhangzhou main-item workbooks are filled from their templates with the main listings of the project. */
class ExportZYExcelActionTest {

	/**
	 * Static, so the same directory can be passed to ZTBFixture.serve before all tests.
	 */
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
	 * Flags the second listing (code 010101002) as a main-control item. It also adds a
	 * main-control scaffold listing of 100 m2 at 12 to the first step cost, so both the listing
	 * sheet and the measure sheet get a row. The project is recalculated before it is returned, so
	 * the exported figures are current.
	 */
	private static Project mainItemProject() {
		Project project = ZTBFixture.buildProject();
		project.getChildrenByClass(Listing.class).get(1).setMainCtrlItem(true);
		StepCost cs = project.getChildrenByClass(StepCost.class).get(0);
		Listing scaffold = ZTBFixture.listing("011701001", "综合脚手架", "m2", 100, 12);
		scaffold.setMainCtrlItem(true);
		cs.add(scaffold);
		project.calc();
		return project;
	}

	/** Runs the action's export into the file and answers 否 to the closing question. */
	private static void export(Object action, Project project, File file) throws Exception {
		// Snapshot of the open shells, so the timer can tell which shell the export opened.
		final Display display = Display.getDefault();
		final Shell[] before = display.getShells();
		// Polls every 300 ms on the UI thread. It closes the first shell that is not in the
		// snapshot and then stops; otherwise it reschedules itself. It only fires while the UI
		// thread pumps events, as it does inside a modal question.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					boolean old = false;
					for (Shell b : before) {
						// Identity comparison, since a shell from the snapshot is the same object.
						old |= b == shell;
					}
					if (!old) {
						shell.close();
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
		// exportXLSFile is not public, hence reflection with setAccessible.
		Method method = action.getClass().getDeclaredMethod("exportXLSFile", Project.class, String.class);
		method.setAccessible(true);
		method.invoke(action, project, file.getPath());
	}

	private static HSSFWorkbook read(File file) throws Exception {
		// The stream is closed in finally even if POI fails to parse the file.
		FileInputStream in = new FileInputStream(file);
		try {
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}

	@Test
	void longyanWorkbookListsTheMainListingAndMeasure() throws Exception {
		File file = dir.resolve("龙岩.xls").toFile();
		export(new ExportZYExcelAction(), mainItemProject(), file);

		HSSFWorkbook wb = read(file);
		assertEquals(3, wb.getNumberOfSheets(), "the template sheets are removed");
		Sheet listings = wb.getSheet("主要分部分项工程");
		// POI rows and cells are 0-based, so getRow(4) is sheet row 5, which is why the price
		// formula refers to G5.
		assertEquals("工程名称：一号楼_土建工程", listings.getRow(1).getCell(0).getStringCellValue());
		assertEquals("土石方工程", listings.getRow(3).getCell(1).getStringCellValue());
		assertEquals("010101002001", listings.getRow(4).getCell(1).getStringCellValue());
		assertEquals(40, listings.getRow(4).getCell(5).getNumericCellValue(), 1e-9);
		assertEquals("ROUND(G5*0.85,2)", listings.getRow(4).getCell(7).getCellFormula());
		Sheet measures = wb.getSheet("影响工程质量措施项目");
		assertEquals("综合脚手架", measures.getRow(3).getCell(2).getStringCellValue());
		// Row index 3 is sheet row 4, matching F4 in the measure formula.
		assertEquals("ROUND(F4*0.85,2)", measures.getRow(3).getCell(6).getCellFormula());
	}

	@Test
	void zhangzhouWorkbookAddsTheSafetyFeeRate() throws Exception {
		File file = dir.resolve("漳州.xls").toFile();
		export(new ExportZZZYExcelAction(), mainItemProject(), file);

		HSSFWorkbook wb = read(file);
		// One sheet more than the other workbook: the safety fee sheet checked below.
		assertEquals(4, wb.getNumberOfSheets());
		Sheet listings = wb.getSheet("附件A主要分部分项工程控制单价");
		assertEquals("010101002001", listings.getRow(4).getCell(1).getStringCellValue());
		Sheet fee = wb.getSheet("附件C安全文明施工费");
		assertEquals("一号楼", fee.getRow(3).getCell(1).getStringCellValue());
		assertEquals("土建工程", fee.getRow(4).getCell(1).getStringCellValue());
		// The rate cell holds text ending in a percent sign, not a number.
		assertTrue(fee.getRow(4).getCell(2).getStringCellValue().endsWith("%"));
	}
}
