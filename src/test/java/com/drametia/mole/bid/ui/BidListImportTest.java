/*
 * Runs the bid-list import end to end. A project from ZTBFixture is exported as a 2017 v2.2
 * control-list XML file, and the sub-code options dialog is driven without blocking. The action's
 * private reader reads the guideline back from that file, and the file is then imported into a new
 * unit-cost project, recalculated, and written out as a ZB file that is checked as GB18030 text. A
 * second test makes a project helper the active project, runs the check action and drives its
 * search dialog. ZTBFixture.serve runs once over a static temporary directory before all tests,
 * and ZTBFixture.stop runs after them.
 */
package com.drametia.mole.bid.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.bid.dialog.AutoSubCodeDialog;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.trans.util.ZTBSystemPersist;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An invite-bid XML list is imported into the project with the import options and written out as a ZB file, and the project is searched by the check action. */
class BidListImportTest {

	@TempDir
	static Path workbench;

	/**
	 * A new directory for each test, holding the exported list file and the ZB file.
	 */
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
	 * Depth-first, pre-order search that returns the first control of the type, or null. The tests
	 * rely on that order, taking the first Button as the sub-code check box and the first Text and
	 * Table of the search dialog.
	 */
	private static Control find(Control control, Class<?> type) {
		if (type.isInstance(control)) {
			return control;
		}
		// Only composites have children, so any other control that is not the type ends the
		// branch.
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Control found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void inviteBidListIsImportedWithGeneratedSubCodesAndRecalculated() throws Exception {
		File file = dir.resolve("招标清单.xml").toFile();
		ConvertConfig exportConfig = new ConvertConfig();
		exportConfig.setXmlType(XML_TYPE.XML2017_v2_2);
		exportConfig.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
		// The export must run before readXMLType, because the guideline is read from this file.
		new BidProjectHelper().exportBidList(ZTBFixture.buildProject(), file.getPath(), exportConfig);

		AutoSubCodeDialog options = new AutoSubCodeDialog(null);
		// Without this, open() would run its own event loop until the dialog closed, and the test
		// could not drive the shell.
		options.setBlockOnOpen(false);
		options.open();
		Button autoSubCode = (Button) find(options.getShell(), Button.class);
		autoSubCode.setSelection(true);
		// Firing Selection on the default button stands in for pressing OK; 0 is the JFace OK
		// return code.
		options.getShell().getDefaultButton().notifyListeners(SWT.Selection, null);
		assertEquals(0, options.getReturnCode());

		Project project = ZTBFixture.newProject("投标工程");
		project.setUnitCost(true);
		ConvertConfig config = new ConvertConfig();
		config.setAuotoSave(false);
		// readXMLType is private in BidListImportAction, so it is reached through reflection with
		// setAccessible.
		Method readXMLType = BidListImportAction.class.getDeclaredMethod("readXMLType", String.class);
		readXMLType.setAccessible(true);
		config.setXmlType((XML_TYPE) readXMLType.invoke(new BidListImportAction(), file.getPath()));
		assertEquals(XML_TYPE.XML2017_v2_2, config.getXmlType(), "the guideline is read from the file's root element");
		// A matching guideline gives false (no question); a 2016 file into this project gives
		// true.
		assertFalse(BidUtil.con17XMLAndCostQuota(XML_TYPE.XML2017_v2_2.getTitle(), XML_TYPE.XML2017_v2_2.getVersion(), project.getCostQuotaName()));
		assertTrue(BidUtil.con17XMLAndCostQuota(XML_TYPE.XML2016_v1_1.getTitle(), XML_TYPE.XML2016_v1_1.getVersion(), project.getCostQuotaName()),
				"a 2016 file into a 17 project asks first");
		// The dialog's choice is copied into the config before importXMLFile, which takes its
		// options from that config.
		config.setAutoSetSubCode(options.isAuotoSubCode());
		assertTrue(BidUtil.importXMLFile(project, file.getPath(), config));
		// calc runs before the listings are read, so quantities such as the second listing's 40
		// are settled.
		project.calc();
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		assertEquals(2, listings.size());
		assertEquals("挖一般土方", listings.get(1).getName());
		assertEquals(40, listings.get(1).getQty(), 1e-9);

		File zb = dir.resolve("投标工程.ZB").toFile();
		new ZTBSystemPersist().exportZBFile(project, new ConvertConfig(), zb.getPath());
		// The ZB text is decoded as GB18030 so that the Chinese caption can be matched as a
		// string.
		String xml = new String(Files.readAllBytes(zb.toPath()), "GB18030");
		assertTrue(xml.contains("<SPECENG CODE=\"L01\" NAME=\"土石方工程\"><ITEM>"), "an imported caption without a code gets one");
	}

	@Test
	void checkProjectFindsTheQuotasOfTheActiveProject() throws Exception {
		// A quota coded A1-1 is added under the first listing, so the key "A1" should match
		// exactly one row.
		Project project = ZTBFixture.buildProject();
		Quota quota = new Quota();
		quota.setCode("A1-1");
		quota.setName("人工平整场地");
		project.getChildrenByClass(Listing.class).get(0).add(quota);
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(dir.resolve("办公楼.prj").toFile());
		pdm.setName("办公楼");
		ProjectHelper helper = new ProjectHelper(pdm);
		helper.setProject(project);
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// addProjectHelper returns the id that is made active, and the check action works on the
		// active project.
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		try {
			new CheckProjectAction().run(null);
			Shell dialog = null;
			// Keeps the last visible shell titled 查找 among all shells of the display.
			for (Shell shell : Display.getDefault().getShells()) {
				if ("查找".equals(shell.getText()) && shell.isVisible()) {
					dialog = shell;
				}
			}
			Text key = (Text) find(dialog, Text.class);
			key.setText("A1");
			// DefaultSelection on the key field stands in for pressing Enter to run the search.
			key.notifyListeners(SWT.DefaultSelection, null);
			Table table = (Table) find(dialog, Table.class);
			assertEquals(1, table.getItemCount());
			// Column 2 of a result row holds the quota name.
			assertEquals("人工平整场地", table.getItem(0).getText(2));
			dialog.close();
		} finally {
			// Runs even when an assertion fails, so the singleton manager does not keep this
			// helper for later tests.
			manager.removeProjectHelper(helper);
		}
	}
}
