package com.drametia.atom.shell.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.report.ReportSchemeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportSchemeFillTest {

	@TempDir
	File dir;

	private static List<String> texts(JasperPrint print) {
		List<String> texts = new ArrayList<String>();
		for (JRPrintPage page : print.getPages()) {
			for (JRPrintElement element : page.getElements()) {
				if (element instanceof JRPrintText) {
					texts.add(((JRPrintText) element).getFullText());
				}
			}
		}
		return texts;
	}

	@Test
	void schemeReportIsFilledFromItsDataSource() throws Exception {
		Project project = new Project();
		project.setName("综合楼");
		SubProject sub = new SubProject();
		project.add(sub);
		UnitProject civil = new UnitProject();
		civil.setName("土建");
		sub.add(civil);
		UnitProject install = new UnitProject();
		install.setName("安装");
		sub.add(install);

		ReportSchemeItem scheme = new ReportSchemeItem("投标汇总", null);
		ReportSchemeItem report = new ReportSchemeItem("单位工程汇总表",
				new File("src/test/resources/report/unitprojects.jrxml").getAbsolutePath());
		report.setDsClassPath("com.drametia.mole.reportctrl.datasource.UnitProjectDataSource");
		scheme.add(report);
		File file = new File(dir, "投标汇总.mrs");
		ReportSchemeUtil.writeReportSchemeItem(scheme, file.getPath());

		ReportSchemeItem read = ReportSchemeUtil.readReportSchemeItem(file.getPath());
		List<ReportSchemeItem> reports = ReportSchemeUtil.getReportItems(read);
		assertEquals(1, reports.size());
		JasperPrint print = ReportSchemeUtil.fillReport(reports.get(0), project);

		assertEquals(3, texts(print).size());
		assertEquals("综合楼", texts(print).get(0));
		assertEquals("土建", texts(print).get(1));
		assertEquals("安装", texts(print).get(2));
	}
}
