/*
 * Helpers shared by the row identifies: they build header lists from name and alias pairs, hold
 * the two kind constants, and reject title rows and total lines.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shared rules of the sheet identifies: header lists and the rows that are never data. */
class HeaderIdentifySupport {

	static final String IMPORT = "导入";

	static final String INVALID = "无效行";

	static List<XlsHeader> headers(String[][] defines) {
		List<XlsHeader> headers = new ArrayList<XlsHeader>();
		for (String[] define : defines) {
			headers.add(new XlsHeader(define[0], define[1]));
		}
		return headers;
	}

	static List<String> options(String... options) {
		// Returned as a new mutable list, so a caller may add options.
		return new ArrayList<String>(Arrays.asList(options));
	}

	/**
	 * A row holds no data when any cell, with its spaces removed, contains the 工程名称 label or is
	 * itself one of the header texts; this filters out repeated header lines and page titles.
	 */
	static boolean isNoDataRow(XlsProc proc, XlsRow row, List<XlsHeader> headers) {
		for (XlsCell cell : row.getCells()) {
			String text = cell.getText().replaceAll("\\s", "");
			if (text.contains("工程名称：") || text.contains("工程名称:")) {
				return true;
			}
			for (XlsHeader header : headers) {
				if (header.matches(text)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean isTotalText(String text) {
		// Whitespace is removed first, so 合 计 counts; 本页小计 counts as a prefix, and the others only
		// as the whole text.
		String t = text.replaceAll("\\s", "");
		return t.equals("合计") || t.equals("小计") || t.startsWith("本页小计") || t.equals("总计");
	}
}
