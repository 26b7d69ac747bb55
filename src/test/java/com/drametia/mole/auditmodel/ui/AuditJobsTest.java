/*
 * Builds one small priced project, records its figures as the pre-audit state, then changes one
 * quantity and one quota price, so that every test starts from a known audit difference of -200 on
 * each of two listings. The tests drive the audit analysis (AuditAnalysisUtil and
 * AuditAnalysisData) and the screens built from it: the analysis dialog, the tag tab, the variable
 * tree, the Excel export and the Word report template. Dialogs are answered from inside their own
 * event loops by Display.timerExec runnables that keep polling until the expected shell shows up.
 * The setup writes process-wide state: the workbench system property, registered services, the
 * theme's grid provider and the active project helper. closeAll() undoes the property, the
 * provider and the helper after each test.
 */
package com.drametia.mole.auditmodel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.molemanager.frame.addon.GridUIProviderImpl;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.mole.audit.action.AuditTmpUtil;
import com.drametia.mole.audit.action.EditTempAction;
import com.drametia.mole.audit.action.ExportReportAction;
import com.drametia.mole.audit.action.ExportTempAction;
import com.drametia.mole.audit.action.ImportTempAction;
import com.drametia.mole.audit.doc.template.AuditTemplateEditDialog;
import com.drametia.mole.audit.param.AuditParamComposite;
import com.drametia.mole.audit.ui.ClearAuditAction;
import java.io.FileInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditJobsTest {

	/**
	 * A fresh temporary folder per test; it holds the copied workbench, the project file and every
	 * exported file the tests read back.
	 */
	@TempDir
	Path dir;

	/**
	 * Registered as the active project helper in setup, because the template and report actions
	 * locate their folders through it.
	 */
	ProjectHelper helper;

	Project project;

	SpecListing spec;

	/**
	 * Priced at 100 × 20 = 2000 before the audit; setup then cuts its quantity to 90, giving 1800
	 * and a difference of -200.
	 */
	Listing earthwork;

	/**
	 * Priced at 10 × 300 = 3000 before the audit; setup then cuts its quota price to 280, giving
	 * 2800 and a difference of -200.
	 */
	Listing brickwork;

	/**
	 * The copied folders and the workbench property must be in place before services are
	 * registered and the project is created from the named rule file, so the order of these steps
	 * matters.
	 */
	@BeforeEach
	void auditedProject() throws Exception {
		File workbench = dir.resolve("workbench").toFile();
		FileUtils.copyDirectory(new File("workbench/SystemData/CostQuota"), new File(workbench, "SystemData/CostQuota"));
		FileUtils.copyDirectory(new File("workbench/审核数据"), new File(workbench, "审核数据"));
		FileUtils.copyDirectory(new File("workbench/表格配置"), new File(workbench, "表格配置"));
		new File(workbench, "UserData").mkdirs();
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		ServiceUtils.registerServices();
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient());
		ThemeManager.getInstance().setGridUIProvider(new GridUIProviderImpl());

		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(new File(dir.toFile(), "办公楼.prj"));
		pdm.setName("办公楼");
		pdm.setRuleFileName("福建(17费用定额)");
		DocumentDirector director = new DocumentDirector();
		// No parent owner is passed; the dialog test later checks that the project still has no
		// owner after analysis.
		project = director.createProject(pdm, null);
		SurveyUtil.setSurveyValue(project.getSurvey(), "建设单位", "某建设公司");
		UnitProject unit = director.addUnitProjectWithNoSpec(director.addSubProject(project, "一号楼", -1), "土建工程",
				"土建", null, null, -1);
		// The sub project and unit project are appended with index -1; this spec listing gets the
		// FX (listings) and CS (measures) groups used below.
		spec = director.addSpecListingWithNoCaption(unit, "土石方及砌筑", -1);
		GrpListing fx = (GrpListing) spec.getObjectByName("FX");
		earthwork = listing(fx, "010101001", "挖土方", "100", 20);
		brickwork = listing(fx, "010401001", "砖基础", "10", 300);
		((StepCost) spec.getObjectByName("CS")).setCostTab(tab("CS", null, "AQWMSGF", "100", 100));
		// Cost tables use rate as a percentage: QT is 0, GF1 is 1% of FX.total = 50, FXCS is 100%
		// of FX 5000 plus CS 100 = 5100, and HJ is FXCS + GF = 5150.
		spec.setCostTab(tab("QT", null, "ZLJE", "0", 100));
		spec.setCostTab(tab("GF", null, "GF1", "FX.total", 1));
		FlatCostTab zjhz = tab("ZJHZ", "HJ", "FXCS", "FX.total+CS.total", 100);
		line(zjhz, "HJ", "FXCS+GF", 100);
		spec.setCostTab(zjhz);
		// Every item gets a project-unique ID before calculation; ID paths and audit records use
		// these IDs, and the tag test looks the earthwork listing up again by its ID path.
		for (BaseItem item : project.getChildItemByClass(BaseItem.class)) {
			item.setId(project.genUniqueID());
		}
		project.calc();
		// Checks the pre-audit arithmetic above before anything is recorded, so a later failure
		// cannot come from a wrong starting total.
		assertEquals(5100, spec.getCostTabByCode("ZJHZ").getItemByCode("FXCS").getTotal(), 1e-9);

		helper = new ProjectHelper(pdm);
		helper.setProject(project);
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));

		// Records the current figures as the pre-audit values; the analysis compares against them,
		// which is why the edits below must come after this call and after auditing is switched
		// on.
		CostAuditExecuteAction.assignAuditData(project);
		project.setInAuditing(true);
		// The two audit edits: earthwork 100 → 90 (-200) and the brickwork quota 300 → 280 (-200),
		// so FX falls from 5000 to 4600 and GF1 from 50 to 46.
		earthwork.setQtyExpr("90");
		brickwork.getChildrenByClass(Quota.class).get(0).setPrice(280);
		// The calculated flag is cleared before calc so the changed quantity and price are worked
		// into the totals again.
		project.setCalced(false);
		project.calc();
	}

	@AfterEach
	void closeAll() {
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
		ThemeManager.getInstance().setGridUIProvider(null);
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	/**
	 * Adds the listing to its group before setting the quantity, and gives it one quota whose
	 * quantity expression is QDL, so the quota takes the listing's quantity. For earthwork that
	 * gives 100 × 20 = 2000, which is the pre-audit cost the analysis test expects.
	 */
	private static Listing listing(GrpListing fx, String code, String name, String qty, double quotaPrice) {
		Listing listing = new Listing();
		listing.setCode(code);
		listing.setName(name);
		fx.add(listing);
		listing.setQtyExpr(qty);
		Quota quota = new Quota();
		quota.setCode("Q" + code);
		quota.setCalcType(CalcType.CONSULTED_PRICE);
		quota.setPrice(quotaPrice);
		listing.add(quota);
		quota.setQtyExpr("QDL");
		return listing;
	}

	/**
	 * Builds a cost table with a single calculated line; sumCode may be null, and only ZJHZ gets
	 * one (HJ).
	 */
	private static FlatCostTab tab(String code, String sumCode, String lineCode, String expr, double rate) {
		FlatCostTab tab = new FlatCostTab();
		tab.setCode(code);
		tab.setSumCode(sumCode);
		line(tab, lineCode, expr, rate);
		return tab;
	}

	private static void line(FlatCostTab tab, String code, String expr, double rate) {
		FlatCalcCostItem item = (FlatCalcCostItem) tab.createCalcCostItem();
		item.setCode(code);
		item.setName(code);
		item.setBaseExpression(expr);
		item.setRate(rate);
		tab.add(item);
	}

	/**
	 * Returns the direct child row with that display name, or null when there is none; the
	 * analysis test relies on the null to show that an unchanged fee line has no row.
	 */
	private static AuditAnalysisModel child(AuditAnalysisModel group, String name) {
		for (AuditAnalysisModel model : group.getChildrenByClass(AuditAnalysisModel.class)) {
			if (name.equals(model.getName())) {
				return model;
			}
		}
		return null;
	}

	@Test
	void analysisBooksAQuantityAndAPriceChangeAndRollsThemUp() {
		AuditAnalysisUtil util = new AuditAnalysisUtil(project);
		util.analysis();
		util.initAuditParamsMap();

		AuditAnalysisData data = util.getDataByCostItem(spec);
		AuditAnalysisModel fb = data.findModelByName(data.getListingModels(), "分部分项清单");
		assertEquals(-400, fb.getValueByName("核增核减"), 1e-9);
		AuditAnalysisModel earth = child(fb, "挖土方");
		assertEquals(-200, earth.getValueByName("调整清单工程量"), 1e-9);
		assertEquals(2000, earth.getValueByName("审前造价"), 1e-9);
		assertEquals(90, earth.getValueByName("审后工程量"), 1e-9);
		AuditAnalysisModel brick = child(fb, "砖基础");
		assertEquals(-200, brick.getValueByName("调整子目单价"), 1e-9);
		// The brickwork row changed only its price, so its quantity-adjustment column stays null
		// rather than 0.
		assertNull(brick.getValueByName("调整清单工程量"));
		assertEquals(-4, data.getCostTabAuditValueSet("GF").getValue("核增核减"), 1e-9);
		assertNull(child(data.findModelByName(data.getCostTabModels(), "GF"), "GF1"));
		assertTrue(util.hasHZHJ(project));
		assertEquals(-400, util.getDataByCostItem(project).findModelByName(
				util.getDataByCostItem(project).getListingModels(), "分部分项清单").getValueByName("核增核减"), 1e-9);

		// Raising the GF1 rate from 1% to 2% makes the line a rate change, which then appears with
		// a remark naming the old and new rate.
		spec.getCostTabByCode("GF").getItemByCode("GF1").setRate(2);
		project.setCalced(false);
		project.calc();
		// A new util is built because the earlier one holds the analysis of the old figures.
		util = new AuditAnalysisUtil(project);
		util.analysis();
		data = util.getDataByCostItem(spec);
		assertEquals("修改费率[1.0%]→[2.0%]", child(data.findModelByName(data.getCostTabModels(), "GF"), "GF1").getRemark());
	}

	@Test
	void afterClearingThePreAuditFiguresTheFeeTablesCountAsWhollyNewLikeTheListings() {
		answerNextDialog(Display.getDefault());
		new ClearAuditAction().run(null);
		AuditAnalysisUtil util = new AuditAnalysisUtil(project);
		util.analysis();

		AuditAnalysisData data = util.getDataByCostItem(spec);
		assertEquals(4600, data.findModelByName(data.getListingModels(), "分部分项清单").getValueByName("新增清单"), 1e-9);
		assertEquals(46, data.getCostTabAuditValueSet("GF").getValue("核增核减"), 1e-9);
		assertEquals(spec.getCostTabByCode("ZJHZ").getTotal(), data.getCostTabAuditValueSet("ZJHZ").getValue("核增核减"), 1e-9);
	}

	/**
	 * Walks the whole widget tree depth first, adding matches in the order they are met; nested
	 * composites are searched even when they match themselves.
	 */
	private static List<Control> find(Composite parent, Class<?> type, List<Control> result) {
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				result.add(control);
			}
			if (control instanceof Composite) {
				find((Composite) control, type, result);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T first(Composite parent, Class<T> type) {
		return (T) find(parent, type, new ArrayList<Control>()).get(0);
	}

	/** Whether the control, as it paints itself, shows the system colour. */
	private static boolean shows(Control control, int colour) {
		// The control paints itself into an off-screen image of its own size, and each pixel is
		// then looked up through the image palette. It returns true on the first pixel that equals
		// the system colour exactly; a zero-size control has no pixels and gives false.
		Image image = new Image(control.getDisplay(), control.getSize().x, control.getSize().y);
		GC gc = new GC(image);
		control.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		RGB want = control.getDisplay().getSystemColor(colour).getRGB();
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				if (data.palette.getRGB(data.getPixel(x, y)).equals(want)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Polls every 300 ms and clicks the default button of the first visible shell that has one,
	 * then stops rescheduling. The timer fires inside the nested event loop of the dialog being
	 * waited for, so the call must be made before the code that opens that dialog.
	 */
	private static void answerNextDialog(final Display display) {
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Button button = shell.getDefaultButton();
					if (shell.isVisible() && button != null) {
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	/**
	 * Fires the tool item with that exact text on the dialog's first toolbar; a missing text does
	 * nothing.
	 */
	private static void click(AuditTemplateEditDialog dialog, String text) {
		for (ToolItem item : ((ToolBar) find(dialog.getShell(), ToolBar.class, new ArrayList<Control>()).get(0)).getItems()) {
			if (text.equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	/** Answers the next native (GTK) file dialog: the given folder, the suggested file name. */
	private static void answerFileDialog(final Display display, final File folder) {
		// Runs on GTK only and uses SWT's internal bindings. Each tick lists all top-level native
		// windows, picks a visible one whose GObject type is the file chooser, points it at the
		// folder and activates its default response, so the suggested file name is accepted. The
		// list is freed on every path, and the check repeats every 300 ms until such a window
		// appears.
		display.timerExec(300, new Runnable() {
			public void run() {
				long list = GTK.gtk_window_list_toplevels();
				try {
					for (int i = 0; i < OS.g_list_length(list); i++) {
						long window = OS.g_list_nth_data(list, i);
						if (GTK.gtk_widget_get_visible(window) && "GtkFileChooserDialog".equals(
								Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false))) {
							GTK3.gtk_file_chooser_set_current_folder_uri(window,
									Converter.wcsToMbcs(folder.toURI().toString(), true));
							GTK3.gtk_window_activate_default(window);
							return;
						}
					}
				} finally {
					OS.g_list_free(list);
				}
				display.timerExec(300, this);
			}
		});
	}

	private static MenuItem menuItem(Menu menu, String text) {
		// Sends SWT.Show first so that menus which build their items when shown are filled before
		// they are searched; a missing item fails the test with its text.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		throw new AssertionError(text);
	}

	@Test
	void dialogShowsTheAnalysisAndTheTagTabReanalysesEditedTags() {
		((BaseAudit) earthwork.getAudit()).setTag("计算错误");
		String idPath = earthwork.getIDPath();
		AuditAnalysisUtil util = new AuditAnalysisUtil(project);
		util.analysis();
		util.initAuditParamsMap();
		Shell shell = new Shell(Display.getDefault());
		try {
			AuditAnalysisDialog dialog = new AuditAnalysisDialog(shell, util);
			dialog.create();

			// The dialog has two tabs; the second is the tag analysis tab.
			CTabFolder tabs = first(dialog.getShell(), CTabFolder.class);
			assertEquals(2, tabs.getItemCount());
			assertEquals("根据审核标记分析", tabs.getItem(1).getText());
			// Analysis must leave the project model as it was: no owner assigned, and the same
			// listing object still reachable by its ID path.
			assertNull(project.getOwner());
			assertSame(earthwork, project.getItemByIDPath(idPath));
			assertTrue(first(dialog.getShell(), ListingAuditAnalysisComposite.class).getGrid().getItems().length >= 3);
			assertTrue(first(dialog.getShell(), CostTabAuditAnalysisComposite.class).getGrid().getItems().length > 0);

			AuditTagComposite tagPart = first(dialog.getShell(), AuditTagComposite.class);
			AuditTagListingGridComposite listingGrid = first(tagPart, AuditTagListingGridComposite.class);
			AuditTagTreeComposite tagTree = first(tagPart, AuditTagTreeComposite.class);
			tagTree.setSelection(util.getTagAuditAnalyze().getAuditTags().get(0));
			assertEquals(1, listingGrid.getGrid().getItems().length);
			// The shell is opened and the tag tab selected before painting, so the footer has a
			// real size and content when shows() prints it.
			dialog.getShell().open();
			tabs.setSelection(1);
			List<Control> parts = Arrays.asList(listingGrid.getChildren());
			// The footer is the control that directly follows the grid among the listing grid's
			// children.
			Control footer = parts.get(parts.indexOf(listingGrid.getGrid()) + 1);
			assertTrue(shows(footer, SWT.COLOR_BLUE) && shows(footer, SWT.COLOR_RED), "核增核减 and the red total under the grid");
			listingGrid.getColumnGenerator().getDataViewer(Listing.class).setFieldValue(brickwork, "audit.tag", "重复计算");
			tagPart.reAnalyzeTag();
			assertEquals(-200, util.getTagAuditAnalyze().getaTagListingMap().get("重复计算").getTotalDiff(), 1e-9);
			assertEquals(2, tagTree.getGrid().getItems().length);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void variablesMadeFromAnalysisRowsTakeTheirValuesOnTheNextAnalysisAreExportedAndCanBeDeleted() throws Exception {
		AuditAnalysisUtil util = new AuditAnalysisUtil(project);
		util.analysis();
		AuditAnalysisData data = util.getDataByCostItem(spec);
		AuditAnalysisModel earth = child(data.findModelByName(data.getListingModels(), "分部分项清单"), "挖土方");
		AuditAnalizer analizer = project.getAuditAnalizer();
		analizer.addParam("土方调整", Arrays.asList(earthwork), Arrays.<IValueSet> asList(earth.getValueSet()));
		analizer.addCostTabParam("规费调整", spec.getIDPath(), Arrays.asList("GF"),
				Arrays.<IValueSet> asList(data.findModelByName(data.getCostTabModels(), "GF").getValueSet()));

		earthwork.setQtyExpr("80");
		project.setCalced(false);
		project.calc();
		AuditAnalysisUtil again = new AuditAnalysisUtil(project);
		again.analysis();
		again.initAuditParamsMap();

		assertEquals("-400.00", analizer.getParamValue(analizer.getDispalyParamName("土方调整", "核增核减")));
		assertEquals("-6.00", analizer.getParamValue("${规费调整.核增核减}"));

		Shell shell = new Shell(Display.getDefault());
		try {
			// The int array is passed as given; the composite's tree carries the context menu with
			// the export command.
			Tree tree = first(new AuditParamComposite(shell, analizer, new int[] {17, 83}, SWT.NONE), Tree.class);
			// The export asks for a file through a native chooser, so the answer is scheduled
			// before the menu item fires, and the file lands in the test folder under its
			// suggested name.
			answerFileDialog(Display.getDefault(), dir.toFile());
			menuItem(tree.getMenu(), "导出所有变量").notifyListeners(SWT.Selection, new Event());
		} finally {
			shell.dispose();
		}
		List<String> lines = FileUtils.readLines(new File(dir.toFile(), "审核变量.txt"), "UTF-8");
		// The exported list starts with the survey variables and ends with the most recently added
		// variable, one placeholder per line.
		assertEquals("${工程概况.工程名称}", lines.get(0));
		assertTrue(lines.contains("${土方调整.核增核减}"));
		assertEquals("${规费调整.核增核减}", lines.get(lines.size() - 1));

		// After deletion one variable tuple is left, and an unknown placeholder is returned
		// unchanged rather than as a value.
		assertTrue(analizer.deleteParam("土方调整"));
		assertEquals(1, analizer.getAuditParamTuples().size());
		assertEquals("${土方调整.核增核减}", analizer.getParamValue("${土方调整.核增核减}"));
	}

	@Test
	void analysisIsExportedToTwoSheetsPerUnitProjectBehindThePaymentCheck() throws Exception {
		AuditAnalysisUtil util = new AuditAnalysisUtil(project);
		util.analysis();
		assertTrue(FunctionSwitcherFactory.getFuncSwitch().isFreeUser());
		new AuditAnalyExportAction(util, null, null).run();

		Shell shell = new Shell(Display.getDefault());
		File xls = new File(dir.toFile(), "审核分析结果.xls");
		try {
			ColumnGenerator listingGen = new ListingAuditAnalysisComposite(shell, project).getColumnGenerator();
			ColumnGenerator costTabGen = new CostTabAuditAnalysisComposite(shell).getColumnGenerator();
			UnitProject unit = project.getChildrenByClass(UnitProject.class).get(0);
			AuditAnalysisData data = util.getDataByCostItem(unit);
			// Each sheet needs the column generator set and its column info initialised before the
			// sheet is started and its rows written; saving comes before finalExport.
			ColumnGenExcelExporter exporter = new ColumnGenExcelExporter(listingGen);
			exporter.iniColumnGenInfo(listingGen);
			exporter.writeBookSheet(unit.getDispName() + "-分部、措施");
			exporter.writeDataInfo(data.getListingModels(), "分部/措施清单核增核减分析");
			exporter.setColumnGen(costTabGen);
			exporter.iniColumnGenInfo(costTabGen);
			exporter.writeBookSheet(unit.getDispName() + "-费用表");
			exporter.writeDataInfo(data.getCostTabModels(), "费用表核增核减分析");
			exporter.saveExcleFile(xls.getPath());
			exporter.finalExport();
		} finally {
			shell.dispose();
		}

		HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls));
		try {
			assertEquals(2, book.getNumberOfSheets());
			assertEquals("土建工程-分部、措施", book.getSheetName(0));
			HSSFSheet listings = book.getSheetAt(0);
			assertEquals("分部/措施清单核增核减分析", listings.getRow(0).getCell(0).getStringCellValue());
			assertEquals("调整清单工程量", listings.getRow(1).getCell(10).getStringCellValue());
			// Row 0 holds the title and row 1 the headers. Row 3 is the earthwork listing with
			// -200 under the quantity adjustment column, and row 4 carries brickwork's -200 in
			// column 15.
			assertEquals("010101001", listings.getRow(3).getCell(0).getStringCellValue());
			assertEquals(-200, listings.getRow(3).getCell(10).getNumericCellValue(), 1e-9);
			assertEquals(-200, listings.getRow(4).getCell(15).getNumericCellValue(), 1e-9);
			assertEquals("规费", book.getSheetAt(1).getRow(4).getCell(0).getStringCellValue());
		} finally {
			book.close();
		}
	}

	@Test
	void templateIsImportedEditedExportedAndFilledIntoTheReport() throws Exception {
		EditTempAction edit = new EditTempAction();
		edit.run(null);
		new ExportReportAction().run(null);
		File folder = AuditTmpUtil.getAuditReportFolder(helper);
		assertFalse(folder.exists());

		Display display = Display.getDefault();
		answerNextDialog(display);
		// Importing the system template asks for confirmation, answered by the scheduled click,
		// and copies it into the report folder as AuditTemp.doc.
		new ImportTempAction().run(AuditTmpUtil.getSystemAuditTmpFile());
		File template = AuditTmpUtil.getAuditReportFile(helper);
		assertEquals(new File(folder, "AuditTemp.doc"), template);

		// No value sets are passed, so this variable's values come only from the analysis run
		// below; the report then shows earthwork's -200 as "-200.00".
		project.getAuditAnalizer().addParam("土方调整", Arrays.asList(earthwork), null);
		AuditAnalysisUtil util = new AuditAnalysisUtil(project);
		util.analysis();
		util.initAuditParamsMap();
		AuditTemplateEditDialog dialog = new AuditTemplateEditDialog(null, template, template);
		dialog.create();
		dialog.insertSelection("土方核减${土方调整.核增核减}");
		// Closing after an edit prompts about the unsaved change, and that prompt's default button
		// is clicked.
		answerNextDialog(display);
		dialog.close();

		Shell main = new Shell(display);
		try {
			answerFileDialog(display, dir.toFile());
			// Exports the template through a native file chooser into the test folder, and the
			// exported file must match the project's template byte for byte.
			new ExportTempAction().run(null);
		} finally {
			main.dispose();
		}
		assertTrue(FileUtils.contentEquals(template, new File(dir.toFile(), "审核报告模板文件.doc")));

		File report = new File(dir.toFile(), "办公楼工程审核报告.doc");
		// Every placeholder in the filled report is replaced: survey values, the project name and
		// the variable, with no "${" left.
		new ExportReportAction().exportAuditRpt(template, report.getPath());
		HWPFDocument doc = new HWPFDocument(new FileInputStream(report));
		String text = doc.getRange().text();
		doc.close();
		assertTrue(text.contains("工程名称：办公楼"), text);
		assertTrue(text.contains("建设单位：某建设公司"), text);
		assertTrue(text.contains("土方核减-200.00"), text);
		assertFalse(text.contains("${"), text);
	}

	@Test
	void aTemplateThatCannotBeOpenedClosesTheEditorWithOnlyItsMessage() throws Exception {
		File broken = new File(dir.toFile(), "损坏.doc");
		FileUtils.writeStringToFile(broken, "不是Word文档", StandardCharsets.UTF_8);
		final Display display = Display.getDefault();
		final List<String> shown = new ArrayList<String>();
		// Unlike answerNextDialog, this runnable keeps clicking and rescheduling itself, and
		// records the title of every dialog it answers. It is cancelled in the finally block by
		// timerExec with -1, so it cannot fire in later tests.
		Runnable answer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Button button = shell.getDefaultButton();
					if (shell.isVisible() && button != null) {
						shown.add(shell.getText());
						button.notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(300, this);
			}
		};
		display.timerExec(300, answer);
		AuditTemplateEditDialog dialog = new AuditTemplateEditDialog(null, broken, broken);
		try {
			dialog.open();
		} finally {
			display.timerExec(-1, answer);
		}
		// Opening the unreadable file must dispose the editor and show exactly one dialog, with
		// the information title.
		assertNull(dialog.getShell());
		assertEquals(Arrays.asList(DialogAssistant.TITLE_INFO), shown);
	}

	@Test
	void saveAndCloseKeepsTheEditorOpenWhenTheTemplateCannotBeSaved() {
		// The save target is the temporary directory itself, so saving to it fails. The dialog
		// that reports this is answered automatically, the editor stays open, and only closing
		// without saving disposes it.
		AuditTemplateEditDialog dialog = new AuditTemplateEditDialog(null, AuditTmpUtil.getSystemAuditTmpFile(), dir.toFile());
		dialog.create();
		answerNextDialog(Display.getDefault());
		click(dialog, "保存并关闭");
		assertNotNull(dialog.getShell());
		click(dialog, "不保存关闭");
		assertNull(dialog.getShell());
	}
}
