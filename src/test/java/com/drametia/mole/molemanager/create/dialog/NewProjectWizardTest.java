/*
 * The setup runs once per class. It starts the SS fixture, registers a privilege stub that reads
 * freeUser, points the default extension registry at this bundle's plugin.xml, and loads the main
 * window's option lists. openTab builds a fresh shell, wizard and dialog, and stores them in
 * fields that finishAndReopen reads later, so one of the open helpers must run first. fill,
 * openWizard and the tests find widgets by walking the widget tree with collect and matching their
 * texts. finishAndReopen runs performFinish while confirmMessages clicks away message boxes. It
 * then loads the saved file into a new model, so the assertions check what reached disk.
 */
package com.drametia.mole.molemanager.create.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.molemanager.create.composite.ProjectCreateByTempComp;
import com.drametia.mole.molemanager.create.composite.SelectFileComposite;
import com.drametia.mole.molemanager.frame.ApplicationWorkbenchWindowAdvisor;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.ss.util.SSFixture;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.trans.util.ZTBSystemPersist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/** The new-project wizard makes a saved project: with unit-project fees, from a shipped template, or from an imported file (an Excel bill for paying users only, a ZB tender file, a format a plug-in registers). */
class NewProjectWizardTest {

	/**
	 * Static, so one directory serves the whole class; serve hands it to SSFixture once.
	 */
	@TempDir
	static Path workbench;

	/**
	 * A new directory per test. It is the wizard's target folder and also the place where the
	 * input files are written.
	 */
	@TempDir
	Path dir;

	/**
	 * shell, wizard and dialog are set by openTab and used by finishAndReopen to finish, close and
	 * dispose.
	 */
	private Shell shell;

	private NewProjectWizard wizard;

	private ProjCreateWirzadDialog dialog;

	/**
	 * The privilege stub reads this on every isFreeUser call. It is static because the stub is
	 * registered once for the class; a test can change it between steps to flip the answer.
	 */
	static boolean freeUser = true;

	@BeforeAll
	static void serve() throws Exception {
		SSFixture.serve(workbench);
		// Billing answers come from the test: unpaid unless it says otherwise.
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient() {
			@Override
			public boolean isFreeUser() {
				return freeUser;
			}
		});
		// The bundle's plugin.xml, read into a registry of its own: the wizard finds its extension formats there.
		final IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
		// With this provider installed, RegistryFactory.getRegistry() hands the code under test
		// the registry filled below.
		RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
			public IExtensionRegistry getRegistry() {
				return registry;
			}
		});
		InputStream in = new FileInputStream("src/main/resources/plugin.xml");
		// The contributor's id and bundle name tie the contribution to the bundle, and false asks
		// the registry not to persist it.
		registry.addContribution(in, new RegistryContributor("1", "com.drametia.mole.molemangerv3", null, null), false,
				"plugin.xml", null, null);
		in.close();
		// The option lists (projects' areas, fee levels …) the main window loads at start, by its own code.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// allocateInstance creates the advisor without running any constructor, so initParam can
		// be reached with no workbench window; setAccessible lets it be invoked whatever its
		// access.
		Object advisor = ((Unsafe) unsafe.get(null)).allocateInstance(ApplicationWorkbenchWindowAdvisor.class);
		Method initParam = ApplicationWorkbenchWindowAdvisor.class.getDeclaredMethod("initParam");
		initParam.setAccessible(true);
		initParam.invoke(advisor);
	}

	@AfterEach
	void close() {
		// Projects loaded by finishAndReopen stay registered in the singleton manager until closed
		// here, which keeps tests from seeing each other's projects.
		ProjectHelperManager.getInstance().closeAllProject();
	}

	@AfterAll
	static void stop() {
		SSFixture.stop();
	}

	/**
	 * Numbers become numeric cells and Strings become text cells. A null value creates no cell, so
	 * in the bill below the second listing has no cell in the feature column. Any other type fails
	 * the String cast.
	 */
	private static void row(Sheet sheet, int index, Object... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number) {
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			} else if (values[i] != null) {
				row.createCell(i).setCellValue((String) values[i]);
			}
		}
	}

	/**
	 * Depth-first with parents before children, so results come in tree order; openTab relies on
	 * this when it takes the first folder as the wizard's own.
	 */
	private static <T> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	/**
	 * Every 200 ms, until stop[0] is set, this presses the default button of the first visible
	 * shell whose default button reads "确定". Message boxes opened during performFinish are
	 * therefore answered instead of blocking.
	 */
	private static void confirmMessages(final Display display, final boolean[] stop) {
		display.timerExec(200, new Runnable() {
			public void run() {
				if (stop[0]) {
					return;
				}
				// The timer is rescheduled before the scan, so polling goes on after a press; at
				// most one shell is answered per tick.
				display.timerExec(200, this);
				for (Shell shell : display.getShells()) {
					Button button = shell.getDefaultButton();
					if (shell.isVisible() && button != null && "确定".equals(button.getText())) {
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		});
	}

	/** Opens the wizard on the tab of that title and gives back the tab's content. */
	private Control openTab(String title) {
		shell = new Shell(Display.getDefault());
		wizard = new NewProjectWizard(dir.toString());
		dialog = new ProjCreateWirzadDialog(shell, wizard, dir.toString());
		dialog.create();
		List<CTabFolder> folders = new ArrayList<CTabFolder>();
		collect(dialog.getShell(), CTabFolder.class, folders);
		CTabItem tab = null;
		// The title must equal a tab's text exactly; if several tabs match, the last one is kept.
		for (CTabItem item : folders.get(0).getItems()) {
			if (title.equals(item.getText())) {
				tab = item;
			}
		}
		folders.get(0).setSelection(tab);
		// In SWT, setSelection sends no selection event, so the listener is notified by hand to
		// let the dialog switch to the chosen page.
		folders.get(0).notifyListeners(SWT.Selection, new Event());
		return tab.getControl();
	}

	/** Types the project name and picks the fee level (取费层次) in the tab. */
	private static void fill(Control tab, String name, String costLevel) {
		List<Text> texts = new ArrayList<Text>();
		collect(tab, Text.class, texts);
		for (Text text : texts) {
			// The name field is recognised by its tooltip. String.valueOf turns a missing tooltip
			// into "null", so fields without one are skipped instead of throwing.
			if (String.valueOf(text.getToolTipText()).startsWith("文件名不能包含")) {
				text.setText(name);
			}
		}
		List<Combo> combos = new ArrayList<Combo>();
		collect(tab, Combo.class, combos);
		for (Combo combo : combos) {
			// Every combo that offers costLevel gets it selected, not only the first.
			int index = combo.indexOf(costLevel);
			if (index >= 0) {
				combo.select(index);
				combo.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/** Opens the wizard, ticks "import a file" and gives back the file path field. */
	private HText openWizard() {
		openTab("新建工程");
		List<Button> buttons = new ArrayList<Button>();
		collect(dialog.getShell(), Button.class, buttons);
		for (Button button : buttons) {
			if ("导入招标、算量、BIM等格式文件新建工程".equals(button.getText())) {
				button.setSelection(true);
				// Setting the selection in code sends no event, so the checkbox's listener is
				// called by hand; this is what brings up the file selector looked up below.
				button.notifyListeners(SWT.Selection, new Event());
			}
		}
		List<SelectFileComposite> selectors = new ArrayList<SelectFileComposite>();
		collect(dialog.getShell(), SelectFileComposite.class, selectors);
		// The first file selector in tree order holds the path field the tests type into.
		return selectors.get(0).getPathText();
	}

	/** Presses 新建 and reads the saved project back. */
	private Project finishAndReopen() throws Exception {
		boolean[] stop = new boolean[1];
		// The timer must start before performFinish, because message boxes opened during finishing
		// run their own event loop, and that loop is where the timer fires.
		confirmMessages(Display.getDefault(), stop);
		boolean finished;
		try {
			finished = wizard.performFinish();
		} finally {
			// In finally so polling stops even when performFinish throws.
			stop[0] = true;
		}
		assertTrue(finished);
		ProjectDataModel pdm = wizard.getPdm();
		dialog.close();
		shell.dispose();

		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// The new model carries only the saved path, so the project returned is read back from the
		// file rather than taken from the wizard's memory.
		ProjectDataModel reopened = new ProjectDataModel();
		reopened.setPath(pdm.getPath());
		ProjectHelper helper = new ProjectHelper(reopened);
		// The helper is registered and made active before loading; close() shuts it after the
		// test.
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		manager.loadProject(helper);
		return helper.getProject();
	}

	@Test
	void anExcelBillBecomesASavedProjectForPayingUsersOnly() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("表05_分部分项工程量清单与计价表");
		row(sheet, 0, "工程名称：一号楼_土建工程");
		row(sheet, 1, "序号", "项目编码", "项目名称", "项目特征描述", "计量单位", "工程量", "综合单价", "合价");
		row(sheet, 2, "1", "010101001001", "平整场地", "土壤类别：三类土", "m2", 120.5);
		row(sheet, 3, "2", "010101002001", "挖一般土方", null, "m3", 60);
		File bill = new File(dir.toFile(), "Bill.xls");
		FileOutputStream out = new FileOutputStream(bill);
		book.write(out);
		out.close();

		HText path = openWizard();
		freeUser = true;
		// The billing answer is read when the path is set: as a free user the path field is
		// cleared and the create type stays CREATE_PROJ.
		path.setText(bill.getPath());
		assertEquals("", path.getText());
		assertEquals(CreateTYPE.CREATE_PROJ, wizard.getCreateType());

		freeUser = false;
		// The same path set again with freeUser false is accepted as an Excel import.
		path.setText(bill.getPath());
		assertEquals(CreateTYPE.CREATE_IMPORT_EXCEL, wizard.getCreateType());
		Project project = finishAndReopen();
		// The project name comes from the file name without its extension: "Bill.xls" gives
		// "Bill".
		assertEquals("Bill", project.getName());
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		assertEquals(2, listings.size());
		assertEquals("平整场地", listings.get(0).getName());
		// 60 was written as a numeric cell, so it comes back as the quantity with only rounding
		// tolerance.
		assertEquals(60, listings.get(1).getQty(), 1e-9);
	}

	@Test
	void aFileOfAFormatAPluginRegistersIsImportedByItsFactory() throws Exception {
		Project source = SSFixture.buildProject();
		File folder = new File(dir.toFile(), "BIM");
		folder.mkdirs();
		File bqe = new File(folder, "OfficeBuilding.bqe");
		// An export of the fixture project is copied under the .bqe extension, which the test
		// expects to select the plug-in import route.
		Files.copy(SSFixture.export(source, dir).toPath(), bqe.toPath());

		HText path = openWizard();
		path.setText(bqe.getPath());
		assertEquals(CreateTYPE.CREATE_IMPORT_EXTEND, wizard.getCreateType());
		Project project = finishAndReopen();
		List<Listing> expected = source.getChildrenByClass(Listing.class);
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		assertEquals(expected.size(), listings.size());
		assertEquals(expected.get(0).getCode(), listings.get(0).getCode());
		// The first listing's code and quantity must match the source project's first listing.
		assertEquals(expected.get(0).getQty(), listings.get(0).getQty(), 1e-9);
	}

	@Test
	void aTenderFileWithACapitalExtensionFillsTheFormFromItsContent() throws Exception {
		Project source = ZTBFixture.buildProject();
		// The extension is in capitals, and the file is still recognised as a tender file.
		File zb = new File(dir.toFile(), "Tender.ZB");
		new ZTBSystemPersist().exportZBFile(source, new ConvertConfig(), zb.getPath());

		HText path = openWizard();
		path.setText(zb.getPath());
		assertEquals(CreateTYPE.CREATE_IMPORT_ZB, wizard.getCreateType());
		List<Combo> combos = new ArrayList<Combo>();
		collect(dialog.getShell(), Combo.class, combos);
		for (Combo combo : combos) {
			// After ZB detection, the cost quota 福建(17费用定额) is chosen in every combo that offers
			// it before finishing.
			int index = combo.indexOf("福建(17费用定额)");
			if (index >= 0) {
				combo.select(index);
				combo.notifyListeners(SWT.Selection, new Event());
			}
		}
		Project project = finishAndReopen();
		// The saved file name is built from the project inside the tender file, not from
		// "Tender.ZB".
		assertEquals("办公楼(投标报价).dmz", wizard.getPdm().getFileName(), "the file is named from the tender file's project");
		assertEquals("办公楼", project.getName());
		assertEquals(2, project.getChildrenByClass(Listing.class).size());
	}

	@Test
	void aProjectMadeWithUnitProjectFeesIsAUnitCostProject() throws Exception {
		Control tab = openTab("新建工程");
		fill(tab, "二号楼", "单位工程取费");
		List<Button> buttons = new ArrayList<Button>();
		collect(tab, Button.class, buttons);
		for (Button button : buttons) {
			// Ticks the 土建工程 unit-project box and fires its listener by hand, since setSelection
			// sends no event.
			if ("土建工程".equals(button.getText())) {
				button.setSelection(true);
				button.notifyListeners(SWT.Selection, new Event());
			}
		}
		Project project = finishAndReopen();
		assertTrue(project.isUnitCost());
		assertEquals("单位工程取费", SurveyUtil.getSurveyItemValue(project.getSurvey(), "取费层次"));
	}

	@Test
	void theTemplateTabBuildsTheStructureOfTheShippedTemplate() throws Exception {
		Control tab = openTab("按模板新建");
		fill(tab, "三号楼", "分部工程取费");
		// The template tab already offers 住宅楼 before anything is chosen, and that template
		// supplies the structure checked below.
		assertEquals("住宅楼", ((ProjectCreateByTempComp) tab).getPrjInfo().getTemplate());
		Project project = finishAndReopen();
		assertEquals("三号楼", project.getName());
		SubProject sub = (SubProject) project.getItem(0);
		assertEquals("一号楼", sub.getName());
		UnitProject unit = (UnitProject) sub.getItem(0);
		assertEquals("土建工程", unit.getName());
		// The template's unit project 土建工程 has two children; the second is the SpecListing 砌筑工程.
		assertEquals(2, unit.subSize());
		assertEquals("砌筑工程", ((SpecListing) unit.getItem(1)).getName());
	}
}
