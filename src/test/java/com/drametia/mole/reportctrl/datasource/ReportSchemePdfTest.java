/*
 * Builds a small project in code, then drives the report controller through the shipped report
 * scheme. Each report is previewed, exported to PDF and turned into text by the external pdftotext
 * tool, so the test can check that project, survey, listing and measure values reach the printed
 * pages. Setup points the platform at the shipped workbench directory and registers a settlement
 * service. Teardown unregisters the project helper that buildProject makes active and clears the
 * property. Two further tests check the owner test of a data source and that disposing the window
 * also disposes the previewed page image.
 */
package com.drametia.mole.reportctrl.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.report.ReportSchemeItem;
import com.drametia.mole.reportctrl.datasource.dataview.DataViewJRDataSource;
import com.drametia.mole.reportctrl.datasource.dataview.DescDataViewJRDataSource;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped report scheme previews a built project's reports and exports them to PDF with the values of their data sources. */
class ReportSchemePdfTest {

	/**
	 * Fresh for each test; holds the project file, the exported PDFs and their text copies.
	 */
	@TempDir
	File dir;

	private ProjectHelper helper;

	@BeforeEach
	void useShippedWorkbench() {
		// Resolved against the working directory, so the tests must run from the folder that holds
		// workbench; the scheme path read in the tests is relative in the same way.
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, new File("workbench").getAbsolutePath());
		ServiceFactory.registerService(IProgressSettlementService.class, new DefaultPSServiceImpl());
	}

	@AfterEach
	void reset() {
		// Undoes the registration made in buildProject so the next test does not find this project
		// active; every test here calls buildProject, so helper is set.
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	/**
	 * Produces one sub-project holding one unit with one chapter. The chapter's FX group gets a
	 * single listing with quantity 120, and its CS step gets a cost table with one flat item. The
	 * two survey values set here are the ones the cover and summary pages are expected to print.
	 */
	private Project buildProject() {
		DocumentDirector director = new DocumentDirector();
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setName("综合楼");
		pdm.setPath(new File(dir, "综合楼.prj"));
		Project project = director.createProject(pdm, null);
		helper = new ProjectHelper(pdm);
		helper.setProject(project);
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// Registers the helper and makes the ID it returns the active one.
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		SurveyUtil.setSurveyValue(project.getSurvey(), "标段", "一标段");
		SurveyUtil.setSurveyValue(project.getSurvey(), "编制人", "张三");
		SubProject sub = director.addSubProject(project, "一号楼", -1);
		UnitProject unit = director.addUnitProjectWithNoSpec(sub, "土建工程", "土建", null, null, -1);
		SpecListing spec = director.addSpecListing(unit, "土石方工程", -1);
		GrpListing fx = (GrpListing) spec.getObjectByName("FX");
		Listing listing = new Listing();
		listing.setCode("010101001001");
		listing.setName("平整场地");
		listing.setCalcUnit("m2");
		fx.add(listing);
		listing.setQtyExpr("120");
		CostTab tab = new CostTab();
		FlatCalcCostItem safety = new FlatCalcCostItem();
		safety.setCode("AQWMF");
		safety.setName("安全文明施工费");
		tab.add(safety);
		((StepCost) spec.getObjectByName("CS")).setCostTab(tab);
		// Computes totals only after every item is in place, so the reports read calculated
		// values.
		project.calc();
		return project;
	}

	/**
	 * Files are named after the report, so one report's output never overwrites another's; a
	 * failed export or a non-zero pdftotext exit fails the test at once.
	 */
	private String pdfText(ReportCompositeCtrl ctrl, ReportItem report) throws Exception {
		ctrl.preView(report);
		File pdf = new File(dir, report.getName() + ".pdf");
		assertTrue(ctrl.exportPdf(pdf.getPath()));
		File txt = new File(dir, report.getName() + ".txt");
		// -layout keeps column positions, which the regexes below rely on for the whitespace
		// between cells; inheritIO sends the tool's messages to the test output.
		Process process = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), txt.getPath()).inheritIO().start();
		assertEquals(0, process.waitFor());
		return new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void printsEveryReportOfTheSchemeToPdf() throws Exception {
		Project project = buildProject();
		ReportCompositeCtrl ctrl = new ReportCompositeCtrl(null, project);
		ctrl.updateSelectScheme(ReportSchemeUtil.readReportSchemeItem("workbench/SystemData/Report/清单计价.mrs"));
		ctrl.fillPrintList();
		List<ReportSchemeItem> reports = ctrl.getPrintScheme().getItemList();
		Set<String> sources = new HashSet<String>();
		Map<String, String> texts = new HashMap<String, String>();
		// Every report of the scheme is printed, not only the ones asserted below; texts is keyed
		// by report name, so a duplicate name keeps only the last text.
		for (ReportSchemeItem report : reports) {
			sources.add(report.getDsClassPath());
			texts.put(report.getName(), pdfText(ctrl, (ReportItem) report));
		}
		// The scheme's reports must use 18 distinct data-source classes.
		assertEquals(18, sources.size());
		// Printing all the reports must leave this static field cleared.
		assertNull(PrintCons.costItem);

		String unit = texts.get("单位工程汇总表");
		assertTrue(unit.contains("工程名称：综合楼"), unit);
		// (?s) lets the dot span lines; the row must start with sequence number 1 followed by the
		// unit name.
		assertTrue(unit.matches("(?s).*\\b1\\s+土建工程.*"), unit);
		assertTrue(unit.contains("010101001001"), unit);
		assertTrue(unit.contains("平整场地"), unit);
		assertTrue(unit.contains("m2"), unit);
		assertTrue(unit.contains("120"), unit);
		assertTrue(texts.get("封面").contains("编制人：张三"), texts.get("封面"));
		assertTrue(texts.get("封面").contains("总造价（大写）：零元"), texts.get("封面"));
		assertTrue(texts.get("单项工程汇总表").contains("一号楼"), texts.get("单项工程汇总表"));
		assertTrue(texts.get("工程项目汇总表").contains("标段：一标段"), texts.get("工程项目汇总表"));
		// The total is formatted with two decimals, so 1234.5 would appear as 1234.50, and it must
		// follow the project name at the start of a line.
		assertTrue(texts.get("工程项目汇总表").matches("(?s).*\\n\\s*综合楼\\s+" + String.format("%.2f", project.getTotal()) + "\\s.*"), texts.get("工程项目汇总表"));
		assertTrue(texts.get("措施项目汇总表").contains("安全文明施工费"), texts.get("措施项目汇总表"));
		assertTrue(texts.get("工程概算表").contains("土石方工程"), texts.get("工程概算表"));
		String detail = texts.get("单位工程明细表");
		assertTrue(detail.contains("安全文明施工费"), detail);
		assertTrue(detail.contains("一号楼"), detail);
		// Counts occurrences: a text holding the listing name once, with text after it, splits
		// into two parts, giving 1, so the listing is printed exactly once.
		assertEquals(1, detail.split("平整场地").length - 1, detail);
		// The chapter name appears twice, the second time followed by one token and then the
		// listing name on the same row.
		assertTrue(detail.matches("(?s).*土石方工程.*土石方工程\\s+\\S+\\s+平整场地.*"), detail);
	}

	@Test
	void aPrintByLevelOwnerIsTakenOnlyFromBelowTheCurrentOwner() {
		Project project = buildProject();
		SubProject first = project.getChildrenByClass(SubProject.class).get(0);
		UnitProject unit = first.getChildrenByClass(UnitProject.class).get(0);
		// Added after the unit exists, so it is a sibling of the unit's owner and does not contain
		// the unit.
		SubProject second = new DocumentDirector().addSubProject(project, "二号楼", -1);
		DataViewJRDataSource source = new DescDataViewJRDataSource(project);
		// The unit lies below first but not below the sibling second.
		assertTrue(source.isChild(unit, first));
		assertFalse(source.isChild(unit, second));
	}

	/**
	 * Depth-first search of the widget tree for the first Label that has an image; returns null
	 * when none is found.
	 */
	private static Image previewImage(Composite parent) {
		for (Control child : parent.getChildren()) {
			Image image = child instanceof Label ? ((Label) child).getImage()
					: child instanceof Composite ? previewImage((Composite) child) : null;
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	@Test
	void closingTheWindowFreesThePreviewedPage() {
		Shell shell = new Shell(Display.getDefault());
		ReportComposite composite = new ReportComposite(shell, SWT.NONE, buildProject());
		ReportCompositeCtrl ctrl = composite.getReportCompositeCtrl();
		ctrl.updateSelectScheme(ReportSchemeUtil.readReportSchemeItem("workbench/SystemData/Report/清单计价.mrs"));
		ctrl.fillPrintList();
		// Only the first report of the scheme is previewed.
		ctrl.preView((ReportItem) ctrl.getPrintScheme().getItemList().get(0));
		Image page = previewImage(composite);
		assertFalse(page.isDisposed());
		shell.dispose();
		// Disposing the shell must dispose the preview image too, not only the widgets.
		assertTrue(page.isDisposed());
	}
}
