/*
 * Collects the distinct sub project names of one sheet: the sheet is read with SubProjectIdentify,
 * invalid rows are skipped, and each remaining row's trimmed name is kept once, in the order first
 * seen.
 */
package com.drametia.atom.shell.xls.analysis;

import com.drametia.atom.shell.excel.XLSContentUtil;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.impl.SubProjectIdentify;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.shell.xls.special.XlsContent;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/** Reads the sub project names listed in a 工程项目造价汇总表 sheet. */
public class AnalysisTb02 {

	private Sheet sheet;

	public AnalysisTb02(Sheet sheet) {
		this.sheet = sheet;
	}

	public List<String> getSubProjectNames() {
		List<String> names = new ArrayList<String>();
		XlsContent content = XLSContentUtil.createXlsContent(new SubProjectIdentify(), sheet, true);
		// No readable content gives an empty list rather than null.
		if (content == null) {
			return names;
		}
		XlsProc proc = new XlsProc(content.getHeaders());
		for (XlsRow row : content.getRows()) {
			if ("无效行".equals(row.getIdentityType())) {
				continue;
			}
			String name = proc.getTrimString(row, "单项工程名称");
			if (name.length() > 0 && !names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}
}
