/*
 * Runs the same four rows through both SubProjectIdentify and SpecListingIdentify and expects the
 * same verdicts from each. Only a row with both a number and a name is marked 导入. The header row,
 * the 合 计 total row and a row with an empty name are all marked 无效行.
 */
package com.drametia.atom.shell.xls.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NamedRowIdentifyTest {

	@Test
	void summarySheetsImportNamedRowsOnlyNotTotalsHeadersOrBlanks() {
		IXlsRowIdentify[] identifies = { new SubProjectIdentify(), new SpecListingIdentify() };
		for (IXlsRowIdentify identify : identifies) {
			List<XlsHeader> headers = identify.getHeaders();
			// Header positions are set here so that header i is matched with the cell that row
			// places at position i.
			for (int i = 0; i < headers.size(); i++) {
				headers.get(i).setIndex(i);
			}
			List<XlsRow> rows = new ArrayList<XlsRow>();
			rows.add(row("序号", "名称", "金额(元)"));
			rows.add(row("1", "一号楼", "1000"));
			rows.add(row("", "合 计", "1000"));
			rows.add(row("2", "", "5"));
			identify.identify(rows, headers);
			assertEquals("无效行", rows.get(0).getIdentityType());
			assertEquals("导入", rows.get(1).getIdentityType());
			assertEquals("无效行", rows.get(2).getIdentityType());
			assertEquals("无效行", rows.get(3).getIdentityType());
		}
	}

	private static XlsRow row(String... texts) {
		XlsRow row = new XlsRow();
		for (int i = 0; i < texts.length; i++) {
			row.getCells().add(new XlsCell(texts[i], i, false));
		}
		return row;
	}
}
