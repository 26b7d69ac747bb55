/*
 * Looks up the cells of a read row by header name, using the header list given at construction. A
 * missing or unplaced header falls back to an empty cell, so the string and number getters never
 * return null.
 */
package com.drametia.atom.shell.xls;

import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

/** Reads the cells of a row by header name. */
public class XlsProc {

	private List<XlsHeader> headers;

	public XlsProc(List<XlsHeader> headers) {
		this.headers = headers;
	}

	public XlsHeader getHeader(String name) {
		if (headers == null || name == null) {
			return null;
		}
		for (XlsHeader header : headers) {
			// The first header whose name matches exactly wins.
			if (name.equals(header.getName())) {
				return header;
			}
		}
		return null;
	}

	public XlsCell getXlsCell(XlsRow row, String name) {
		XlsHeader header = getHeader(name);
		XlsCell cell = null;
		if (header != null && header.getIndex() >= 0 && row != null) {
			cell = row.getCell(header.getIndex());
		}
		// The placeholder keeps the header's column, or -1 when there is no header.
		return cell == null ? new XlsCell("", header == null ? -1 : header.getIndex(), false) : cell;
	}

	public String getString(XlsRow row, String name) {
		return getXlsCell(row, name).getText();
	}

	public String getTrimString(XlsRow row, String name) {
		return getString(row, name).trim();
	}

	public double getDouble(XlsRow row, String name) {
		// Thousands separators are removed, so 1,234.5 gives 1234.5; blank or unparsable text
		// gives 0.
		String text = getTrimString(row, name).replace(",", "");
		if (text.length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
