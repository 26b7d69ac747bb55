/*
 * Tests the index template fillers on analysis rows. Two unit rows with totals are passed, with a
 * fixture project, to GCTZTransfer.loadGCTZ, which appends a project row built from the project
 * name and the first unit's feature items. XMLManager fills its template from those rows into a
 * dom4j document. ExcelManager fills a workbook's ${...} text fields and [...] formulas, then
 * writes a new file.
 */
package com.drametia.mole.zbfx.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.manager.excel.ExcelManager;
import com.drametia.mole.zbfx.manager.xml.XMLManager;
import com.drametia.mole.zbfx.util.GCTZTransfer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexTemplateTest {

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

	private static TZXM tzxm(String name, String value) {
		TZXM tzxm = new TZXM();
		tzxm.setTzmc(name);
		tzxm.setTznr(value);
		return tzxm;
	}

	private static JSONObject row(String name, String zj) {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("ZJ", zj);
		return json;
	}

	/** The analysis rows of two units, with the project features that loadGCTZ adds. */
	private static JSONArray analysed() {
		Project project = ZTBFixture.buildProject();
		// The survey's 编制单位 is what the XML template writes as BZDW.
		SurveyUtil.setSurveyValue(project.getSurvey(), "编制单位", "示例造价公司");
		GCTZ gctz = new GCTZ("单位工程");
		gctz.getTzxms().add(tzxm("地上(或裙楼上部)建筑面积(m2)", "800.5"));
		gctz.getTzxms().add(tzxm("裙楼建筑面积(m2)", "100"));
		gctz.getTzxms().add(tzxm("地上(或裙楼上部)层数", "6"));
		// Features are set on the first unit only.
		project.getChildrenByClass(UnitProject.class).get(0).setGctz(gctz);
		JSONArray rows = new JSONArray();
		rows.add(row("土建工程", "1853"));
		rows.add(row("安装工程", "147"));
		GCTZTransfer.loadGCTZ(project, rows, new ArrayList<Summary>());
		return rows;
	}

	@Test
	void theProjectFeaturesJoinTheRowsAndFillTheXmlTemplateThroughTheEntityFormulas() {
		JSONArray rows = analysed();
		// loadGCTZ appended this row after the two unit rows, so it sits at index 2.
		JSONObject gc = rows.getJSONObject(2);
		assertEquals("办公楼", gc.getString("GCMC"));
		// The feature texts map to DSJZMJ 800.5 and QLJZMJ 100 as text, while the floor count DSCS
		// reads as the number 6.
		assertEquals("800.5", gc.getString("DSJZMJ"));
		assertEquals("100", gc.getString("QLJZMJ"));
		assertEquals(6, gc.getDoubleValue("DSCS"), 1e-9);

		Document doc = new XMLManager().replaceAll(rows);
		Element root = doc.getRootElement();
		assertEquals("办公楼", root.attributeValue("GCMC"));
		assertEquals("示例造价公司", root.attributeValue("BZDW"));
		Element jagc = root.element("JAGC");
		// JAGC's ZJ is the two unit totals together: 1853 + 147 = 2000.
		assertEquals(2000, Double.parseDouble(jagc.attributeValue("ZJ")), 1e-9);
		// DFZJ is compared as 2.5 here, unlike the Excel cell, which is rounded to three places.
		assertEquals(2.5, Double.parseDouble(jagc.attributeValue("DFZJ")), 1e-9);
		// No underground-area feature is given, so the attribute is 0; the trailing ".0…" is
		// stripped so that both "0" and "0.0" pass.
		assertEquals("0", root.attributeValue("DXSJZMJ").replaceAll("\\.0+$", ""));
	}

	@Test
	void theExcelTemplateGetsTextAndRoundedNumbers() throws Exception {
		String src = dir.resolve("src.xls").toString();
		String out = dir.resolve("out.xls").toString();
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFRow row = wb.createSheet("指标").createRow(0);
		row.createCell(0).setCellValue("工程：${工程.GCMC}");
		// "[expression,3]" rounds to three places: 2000 / 800.5 = 2.49843… becomes 2.498.
		row.createCell(1).setCellValue("[建安工程.ZJ/工程.DSJZMJ,3]");
		// 0 - 2000 is below zero, yet the cell is expected to read 0.
		row.createCell(2).setCellValue("[0-建安工程.ZJ]");
		FileOutputStream os = new FileOutputStream(src);
		wb.write(os);
		os.close();

		ExcelManager manager = new ExcelManager(src, out);
		// The workbook is opened, filled and written, in that order.
		manager.getWorkbook();
		manager.replaceAll(analysed());
		manager.exportToNewFile();

		FileInputStream is = new FileInputStream(out);
		HSSFRow filled = new HSSFWorkbook(is).getSheet("指标").getRow(0);
		is.close();
		// ${工程.GCMC} is replaced inside the surrounding text.
		assertEquals("工程：办公楼", filled.getCell(0).getStringCellValue());
		assertEquals(2.498, filled.getCell(1).getNumericCellValue(), 1e-9);
		assertEquals(0, filled.getCell(2).getNumericCellValue(), 1e-9);
	}
}
