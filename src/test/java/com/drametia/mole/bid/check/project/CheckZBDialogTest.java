/*
 * Drives the tender-file check dialog end to end. Each test builds the fixture project, exports it
 * as a ZB or XML tender file and then changes the project. It then opens the dialog without
 * blocking, fires the check button and reads the result tabs or the first result grid. Class setup
 * starts the fixture workbench and installs a proxy grid UI provider that every dialog here uses;
 * teardown removes both in reverse order. Fixes go through citeZBProperty and are reverted through
 * the shared CommandHistoryManager, so the tests check both the applied value and what undo
 * restores.
 */
package com.drametia.mole.bid.check.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.trans.util.ZTBSystemPersist;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The check dialog compares XML and ZB tender files with the project and lists the differences; 内容修正 takes the file's value as an undoable command. */
class CheckZBDialogTest {

	/**
	 * Static because serve runs once per class and the fixture workbench must outlive every test.
	 */
	@TempDir
	static Path workbench;

	/**
	 * A fresh folder per test, so each exported tender file starts from nothing.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
		// A relative path resolved against the working directory's workbench folder, not the
		// temporary one, so the tests need to run from the folder that holds workbench.
		final String schemes = new File("workbench", "表格配置").getAbsolutePath();
		// The proxy answers every IGridUIService call, so no real grid service is needed.
		ThemeManager.getInstance().setGridUIProvider((IGridUIService) Proxy.newProxyInstance(
				IGridUIService.class.getClassLoader(), new Class<?>[] { IGridUIService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getDefaultGridSchemaPath")) {
							return schemes;
						}
						// Every other method gets a neutral value. Primitive returns need one,
						// because a proxy that returns null for a primitive return type throws
						// NullPointerException on unboxing.
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return Boolean.FALSE;
						}
						if (type == int.class) {
							return Integer.valueOf(0);
						}
						return null;
					}
				}));
	}

	@AfterAll
	static void stop() {
		ThemeManager.getInstance().setGridUIProvider(null);
		ZTBFixture.stop();
	}

	/**
	 * Pre-order depth-first list with the root first, so find returns the outermost match.
	 */
	private static List<Control> all(Control control) {
		List<Control> result = new ArrayList<Control>();
		result.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				result.addAll(all(child));
			}
		}
		return result;
	}

	private static void pressCheck(Control composite) {
		for (Control control : all(composite)) {
			// The label must match exactly, spaces included. If nothing matches, no check runs and
			// the later assertions fail on empty results.
			if (control instanceof Button && " 核  对 ".equals(((Button) control).getText())) {
				control.notifyListeners(SWT.Selection, null);
			}
		}
	}

	/**
	 * Returns null when no control of the type exists; callers cast without checking.
	 */
	private static Control find(Control root, Class<?> type) {
		for (Control control : all(root)) {
			if (type.isInstance(control)) {
				return control;
			}
		}
		return null;
	}

	/**
	 * Callers export before changing the project, so the file keeps the original values.
	 */
	private File exportZB(Project project) throws Exception {
		File file = dir.resolve("招标.ZB").toFile();
		new ZTBSystemPersist().exportZBFile(project, new ConvertConfig(), file.getPath());
		return file;
	}

	private static CheckZBDialog openDialog(Project project, File file) {
		// Blocking is switched off so open returns and the test can drive the shell; every caller
		// closes the dialog in finally.
		CheckZBDialog dialog = new CheckZBDialog(null, project, file.getPath());
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static CheckZBGridCmp firstGrid(CheckZBComposite composite) {
		// Relies on the composite's second child being the result tab folder and its first tab
		// holding the listing grid.
		return (CheckZBGridCmp) ((CTabFolder) composite.getChildren()[1]).getItem(0).getControl();
	}

	/**
	 * The file is exported first. Listing 1 then gets quantity 45 and an unnamed real-name item is
	 * added, so the check should find one listing difference, no fee difference and no real-name
	 * rows.
	 */
	@Test
	void anXmlTenderFileOfGuide22IsCheckedAndRealNameRowsStayBehindMembership() throws Exception {
		Project project = ZTBFixture.buildProject();
		File file = dir.resolve("招标.xml").toFile();
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(XML_TYPE.XML2017_v2_2);
		config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
		new BidProjectHelper().exportBidList(project, file.getPath(), config);
		project.getChildrenByClass(Listing.class).get(1).setQtyExpr("45");
		RYJInfoItem unnamed = new RYJInfoItem();
		unnamed.setPrjName("办公楼");
		project.getRYJInfo().addItem(unnamed);
		project.calc();

		CheckZBDialog dialog = openDialog(project, file);
		try {
			// For the XML file the dialog holds a CheckBidComposite, not a CheckZBComposite.
			CheckBidComposite composite = (CheckBidComposite) find(dialog.getShell(), CheckBidComposite.class);
			pressCheck(composite);
			CTabFolder tabs = (CTabFolder) find(composite, CTabFolder.class);
			// Tab titles carry row counts: tab 0 has one listing, tab 2 zero fees, tab 3 zero
			// real-name rows.
			assertEquals("清单(1)", tabs.getItem(0).getText());
			assertEquals("费用(0)", tabs.getItem(2).getText());
			assertEquals("实名制(0)", tabs.getItem(3).getText(), "real-name rows need a bid member; the unpaid user gets none");
		} finally {
			dialog.close();
		}
	}

	/**
	 * The ZB file keeps quantity 40 while the project is moved to 45, so the check should report
	 * exactly that listing.
	 */
	@Test
	void theZBFileOpenedInTheCheckDialogListsTheDifferingListingAndTheFixIsUndoable() throws Exception {
		Project project = ZTBFixture.buildProject();
		File file = exportZB(project);
		Listing changed = project.getChildrenByClass(Listing.class).get(1);
		changed.setQtyExpr("45");
		project.calc();
		assertEquals(45, changed.getQty(), 1e-9);

		CheckZBDialog dialog = openDialog(project, file);
		try {
			CheckZBComposite composite = (CheckZBComposite) find(dialog.getShell(), CheckZBComposite.class);
			pressCheck(composite);

			CheckZBGridCmp grid = firstGrid(composite);
			TreeNode qtyGroup = null;
			// Top-level nodes are result groups; the loop keeps the last group titled 工程量不一致, and
			// if none exists qtyGroup stays null and the size check throws.
			for (Object node : (List<?>) grid.getInput()) {
				if ("工程量不一致".equals(((CheckZBDataModel) ((TreeNode) node).getData()).getResult())) {
					qtyGroup = (TreeNode) node;
				}
			}
			assertEquals(1, qtyGroup.getChildren().size());
			CheckListingModel row = (CheckListingModel) qtyGroup.getChildren().get(0).getData();
			assertSame(changed, row.getListing());
			// The file side holds the exported quantity as the text 40, against the project's 45.
			assertEquals("40", row.getListingData().getQty());

			List<CheckZBDataModel> rows = grid.getCheckDataModel();
			assertEquals(1, rows.size(), "only fixable rows are taken");
			// Applying the fix writes the file's 40 into the project listing as one command.
			assertTrue(grid.citeZBProperty(rows, false));
			assertEquals(40, changed.getQty(), 1e-9);
			// The command history is a shared singleton, so undo reverts the most recent command,
			// the fix just applied.
			CommandHistoryManager.getInstance().undo();
			assertEquals(45, changed.getQty(), 1e-9);
		} finally {
			dialog.close();
		}
	}

	/**
	 * The shown code gets a 002 suffix while the file keeps the exported code; undo must restore
	 * the suffixed code, not merely the base code.
	 */
	@Test
	void undoingACodeFixGivesBackTheShownCodeWithItsSubCode() throws Exception {
		Project project = ZTBFixture.buildProject();
		File file = exportZB(project);
		Listing changed = project.getChildrenByClass(Listing.class).get(1);
		String fileCode = changed.getDispCode();
		changed.setDispCode(changed.getCode() + "002");

		CheckZBDialog dialog = openDialog(project, file);
		try {
			CheckZBComposite composite = (CheckZBComposite) find(dialog.getShell(), CheckZBComposite.class);
			pressCheck(composite);
			CheckZBGridCmp grid = firstGrid(composite);
			assertTrue(grid.citeZBProperty(grid.getCheckDataModel(), false));
			assertEquals(fileCode, changed.getDispCode());
			CommandHistoryManager.getInstance().undo();
			// Matches what was set only when getCode is nine characters long, the length of the
			// file code's prefix taken here.
			assertEquals(fileCode.substring(0, 9) + "002", changed.getDispCode());
		} finally {
			dialog.close();
		}
	}

	/**
	 * Quantity expression 45 with sum ratio 2 gives 90. The fix sets 40, and undo must bring back
	 * the ratio along with 90 (45 × 2), not just the expression.
	 */
	@Test
	void undoingAQuantityFixGivesBackTheSumRatio() throws Exception {
		Project project = ZTBFixture.buildProject();
		File file = exportZB(project);
		Listing changed = project.getChildrenByClass(Listing.class).get(1);
		changed.setQtyExpr("45");
		changed.setQtySumRatio(2);
		project.calc();

		CheckZBDialog dialog = openDialog(project, file);
		try {
			CheckZBComposite composite = (CheckZBComposite) find(dialog.getShell(), CheckZBComposite.class);
			pressCheck(composite);
			CheckZBGridCmp grid = firstGrid(composite);
			assertTrue(grid.citeZBProperty(grid.getCheckDataModel(), false));
			assertEquals(40, changed.getQty(), 1e-9);
			CommandHistoryManager.getInstance().undo();
			assertEquals(2, changed.getQtySumRatio(), 1e-9);
			assertEquals(90, changed.getQty(), 1e-9);
		} finally {
			dialog.close();
		}
	}

	/**
	 * Replaces listing 0 with an enterprise listing through the corrigendum dialog's grid
	 * controller and checks the project took the new name.
	 */
	@Test
	void aCitedEnterpriseListingReplacesTheListingInTheCorrigendumDialog() throws Exception {
		Project project = ZTBFixture.buildProject();
		File file = dir.resolve("招标.xml").toFile();
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(XML_TYPE.XML2017_v2_2);
		config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
		new BidProjectHelper().exportBidList(project, file.getPath(), config);
		Listing old = project.getChildrenByClass(Listing.class).get(0);
		EnterpriseListingDataModel model = new EnterpriseListingDataModel();
		model.setNumber("010101001");
		model.setName("企业挖土方");
		model.setUnit("m3");

		CheckZBDialog dialog = openDialog(project, file);
		CorrigendumDialog corrigendum = null;
		final Display display = Display.getDefault();
		// Presses the default button of any visible shell titled 确认 and reschedules itself every
		// 50 ms, so confirmation prompts during the replacement don't wait for a user.
		Runnable confirm = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && "确认".equals(shell.getText()) && shell.getDefaultButton() != null) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(50, this);
			}
		};
		try {
			corrigendum = new CorrigendumDialog(dialog.getShell(),
					(CheckBidComposite) find(dialog.getShell(), CheckBidComposite.class), null);
			corrigendum.setBlockOnOpen(false);
			corrigendum.open();
			KWListingGridCompositeCtrl ctrl = new KWListingGridCompositeCtrl((KWDialogRightListingGridComposite) find(
					corrigendum.getShell(), KWDialogRightListingGridComposite.class));
			// Timer runnables only run while the display's event loop runs, such as inside a modal
			// prompt opened by the replacement.
			display.timerExec(50, confirm);
			ctrl.doOperation(model, OperationType.REPLACE, old, "");
			assertEquals("企业挖土方", project.getChildrenByClass(Listing.class).get(0).getName());
		} finally {
			// A negative delay cancels the pending runnable, so the watcher stops before later
			// tests run.
			display.timerExec(-1, confirm);
			if (corrigendum != null) {
				corrigendum.close();
			}
			dialog.close();
		}
	}
}
