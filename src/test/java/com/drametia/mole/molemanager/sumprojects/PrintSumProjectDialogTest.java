package com.drametia.mole.molemanager.sumprojects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.projectmanager.InstallDirFixture;
import com.drametia.mole.report.ReportSchemeItem;
import com.drametia.workbench.standin.LauncherStandIn;

import java.io.File;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The summed project's print dialog takes the shipped bid summary scheme of its cost quota and reports the sub projects of every file (saved signed by the launcher stand-in). */
class PrintSumProjectDialogTest {

	@TempDir
	Path dir;

	private LauncherStandIn launcher = new LauncherStandIn();

	/**
	 * Read when the test instance is built, before installDirectory changes the port, so closeAll
	 * can put it back.
	 */
	private Integer oldPort = ApplicationInfo.getPort();

	@BeforeEach
	void installDirectory() throws Exception {
		InstallDirFixture.install(dir, "CostQuota", "Report", "SumProject");
		launcher.start(0, 0);
		ApplicationInfo.setPort(launcher.getLauncherPort());
	}

	@AfterEach
	void closeAll() {
		InstallDirFixture.uninstall();
		ApplicationInfo.setPort(oldPort);
		launcher.stop();
	}

	private File projectFile(String name, String building, double price) throws Exception {
		File file = dir.resolve(name + ".prj").toFile();
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(file);
		pdm.setName(name);
		pdm.setRuleFileName("福建(17费用定额)");
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		pdm.setUnitPrjList("土建工程");
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = InstallDirFixture.open(pdm);
		Project project = helper.getProject();
		// The first item gets the building name, and this name later appears in the summary table
		// rows.
		project.getItem(0).setName(building);
		SpecListing spec = (SpecListing) project.getChildItemByClass(SpecListing.class).get(0);
		// The listing goes into the group named FX of the first SpecListing.
		Listing listing = new Listing();
		listing.setName("平整场地");
		((GrpListing) spec.getObjectByName("FX")).add(listing);
		listing.setQtyExpr("100");
		// With quantity 100 and a consulted price, the two files get different prices (10 and 3),
		// so their totals differ.
		listing.setCalcType(CalcType.CONSULTED_PRICE);
		listing.setPrice(price);
		// calc runs before saving so the totals are in the saved file.
		project.calc();
		assertTrue(manager.saveProject(helper));
		// The project is closed, leaving just the saved file for the builder to sum.
		manager.closeProject(file);
		return file;
	}

	/**
	 * Each text element's full text is followed by a newline, page by page and in element order,
	 * so the regex below can anchor on line breaks.
	 */
	private String text(JasperPrint print) {
		StringBuilder text = new StringBuilder();
		for (JRPrintPage page : print.getPages()) {
			for (JRPrintElement element : page.getElements()) {
				if (element instanceof JRPrintText) {
					text.append(((JRPrintText) element).getFullText()).append('\n');
				}
			}
		}
		return text.toString();
	}

	/**
	 * Depth-first, returning the first ReportComposite found, or null when there is none.
	 */
	private ReportComposite findReportComposite(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof ReportComposite) {
				return (ReportComposite) child;
			}
			if (child instanceof Composite) {
				ReportComposite found = findReportComposite((Composite) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void printsTheBidSummaryOfTheSummedFiles() throws Exception {
		Project sum = new SumProjectBuilder().assemblePrjInfo(Arrays.asList(projectFile("甲", "甲楼", 10), projectFile("乙", "乙楼", 3)));
		// One SubProject per file, in the order the files were passed.
		double first = ((SubProject) sum.getItem(0)).getTotal();
		double second = ((SubProject) sum.getItem(1)).getTotal();
		assertTrue(first > 0 && second > 0);

		Shell shell = new Shell(Display.getDefault());
		PrintSumProjectDialog dialog = new PrintSumProjectDialog(shell, sum);
		// Without blocking, open returns at once, so the test can inspect the dialog and then
		// close it itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			ReportCompositeCtrl ctrl = findReportComposite(dialog.getShell()).getReportCompositeCtrl();
			assertEquals("17投标汇总(福建)", ctrl.getPrintScheme().getName());
			assertEquals("投标总价", ctrl.getPreviewItem().getName());
			String cover = text(ctrl.fill(ctrl.getPreviewItem()));
			assertTrue(cover.contains("工程名称：甲"), cover);
			// "##0.##" drops trailing zeros and keeps at most two decimals: 1234.5 prints as
			// "1234.5" and 1000.0 as "1000".
			assertTrue(cover.contains("投标总价（小写）：" + new DecimalFormat("##0.##").format(sum.getTotal())), cover);

			// The scheme's second item is the summary table.
			ReportSchemeItem summary = ctrl.getPrintScheme().getItemList().get(1);
			String table = text(ctrl.fill((ReportItem) summary));
			// (?s) lets .* span lines. Each file must give consecutive lines of row number,
			// building name and total to two decimals; a total of 1234.5 would appear as
			// "1234.50".
			assertTrue(table.matches("(?s).*\\n1\\n甲楼\\n" + String.format("%.2f", first) + "\\n2\\n乙楼\\n" + String.format("%.2f", second) + "\\n.*"), table);
			// The two subtotals' sum must also appear, printed to two decimals.
			assertTrue(table.contains(String.format("%.2f", first + second)), table);
		} finally {
			// In finally so the dialog and shell go away even when an assertion fails.
			dialog.close();
			shell.dispose();
		}
	}
}
