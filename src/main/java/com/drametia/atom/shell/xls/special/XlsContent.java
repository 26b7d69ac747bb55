/*
 * One sheet prepared for the FXB import: the header list that XlsProc uses to find columns, and
 * the data rows, each carrying an identity type. Both lists start empty. The setters may put null,
 * which FXBHelper treats as an empty sheet.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.ArrayList;
import java.util.List;

/** A read sheet: the located headers and the identified data rows below them. */
public class XlsContent {

	private String sheetName;

	private List<XlsHeader> headers = new ArrayList<XlsHeader>();

	/**
	 * Each row's identity type decides how it is read: SPEC, LISTING or QUOTA in the 11 sheet,
	 * "导入" in the 05 sheet.
	 */
	private List<XlsRow> rows = new ArrayList<XlsRow>();

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public List<XlsHeader> getHeaders() {
		return headers;
	}

	public void setHeaders(List<XlsHeader> headers) {
		this.headers = headers;
	}

	public List<XlsRow> getRows() {
		return rows;
	}

	public void setRows(List<XlsRow> rows) {
		this.rows = rows;
	}
}
