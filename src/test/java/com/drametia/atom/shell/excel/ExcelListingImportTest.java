/*
 * Writes a small bill-of-quantities table into an in-memory HSSF sheet and runs it through
 * ImportExcelUtil.doImport into an empty GrpListing. It then checks the item tree that results.
 * The config and the SheetInfoModel decide which rows count and where the import stops. The
 * assertions show the rows become a caption, plus listings that carry features and a quota, and
 * that the import ends at the second block's title.
 */
package com.drametia.atom.shell.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.molemanager.importexcel.action.ImportExcelUtil;
import com.drametia.mole.molemanager.importexcel.action.SheetInfoModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

class ExcelListingImportTest {

	/**
	 * A Number becomes a numeric cell through doubleValue, and any other non-null value is cast to
	 * String. A null leaves its cell uncreated while the column index still moves on, so the
	 * values after it keep their columns.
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

	private static Sheet createSheet() {
		// Sheet row 2 has only a name, and row 4 has a quota code ending in 换. Row 5 gives its
		// quantity as the formula text "30*2", row 6 is a page subtotal, and row 7 opens a second
		// project.
		Sheet sheet = new HSSFWorkbook().createSheet("分部分项工程量清单与计价表");
		row(sheet, 0, "工程名称：一号楼_土建");
		row(sheet, 1, "序号", "项目编码", "项目名称", "项目特征描述", "计量单位", "工程量", "综合单价", "合价");
		row(sheet, 2, null, null, "土石方工程");
		row(sheet, 3, "1", "010101001001", "平整场地", "土壤类别：三类土\n弃土运距：5km", "m2", 120.5);
		row(sheet, 4, null, "A1-1换", "人工平整场地", null, "100m2", 1.205);
		row(sheet, 5, "2", "010101002", "挖一般土方", null, "m3", "30*2");
		row(sheet, 6, null, null, "本页小计", null, null, null, null, 1000);
		row(sheet, 7, "工程名称：二号楼_土建");
		row(sheet, 8, "1", "010101001001", "平整场地", null, "m2", 99);
		return sheet;
	}

	@Test
	void rowsOfOneProjectBecomeCaptionListingsAndQuotas() {
		UnitProject unit = new UnitProject();
		SpecListing spec = new SpecListing();
		GrpListing grp = new GrpListing();
		spec.add(grp);
		unit.add(spec);
		SheetInfoModel info = new SheetInfoModel();
		// Naming the second block's title makes the import stop there, so the 99 m2 listing below
		// it is expected to be left out.
		info.setNextTitleName("二号楼_土建");
		SpecialExcelImportConfig config = new SpecialExcelImportConfig().importSpec(true).applyQuota(false)
				.escapeStr("T,H,S,换").pricingType(PricingType.LISTING).importPosition(GrpListing.class)
				.scanType(SpecialExcelImportConfig.ScanType.NUMBER);
		List<String> errors = new ArrayList<String>();
		Sheet sheet = createSheet();

		ImportExcelUtil.doImport(info, grp, sheet, errors, config);

		assertTrue(errors.isEmpty(), errors.toString());
		List<BaseItem> items = grp.getChildren();
		assertEquals(3, items.size());
		assertEquals("土石方工程", ((Caption) items.get(0)).getName());
		Listing first = (Listing) items.get(1);
		// The 12-digit code is split into a 9-digit code and a 3-digit sub code: 010101001001
		// gives 010101001 and 001.
		assertEquals("010101001", first.getCode());
		assertEquals("001", first.getSubCode());
		assertEquals("平整场地", first.getName());
		assertEquals("m2", first.getCalcUnit());
		assertEquals(120.5, first.getQty(), 1e-9);
		assertEquals(2, first.getFeatures().size());
		Quota quota = first.getChildrenByClass(Quota.class).get(0);
		// escapeStr includes 换, and the quota code "A1-1换" comes back as A1-1 without it.
		assertEquals("A1-1", quota.getCode());
		assertEquals(1.205, quota.getQty(), 1e-9);
		Listing second = (Listing) items.get(2);
		// The quantity text "30*2" is evaluated, giving 60.
		assertEquals(60, second.getQty(), 1e-9);
		// 7 is the sheet row of the second title, recorded under the sheet's name.
		assertEquals(Integer.valueOf(7), info.getSheetName2Map(sheet.getSheetName()));
	}
}
