/*
 * Base for summary sheets whose headers come from a subclass's define pairs; the name of the
 * second pair is the column read as the row name.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

/** Identifies the rows of a summary sheet: each row whose name column (the second header) holds text other than a total is imported. */
public abstract class NamedRowIdentify implements IXlsRowIdentify {

	private final String[][] defines;

	protected NamedRowIdentify(String[][] defines) {
		this.defines = defines;
	}

	public List<XlsHeader> getHeaders() {
		return HeaderIdentifySupport.headers(defines);
	}

	public List<String> getIdentifyOptions() {
		return HeaderIdentifySupport.options(HeaderIdentifySupport.IMPORT);
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			// defines needs at least two pairs; a row with an empty name, a total, or header or
			// title text is invalid, and every other row is imported.
			String name = proc.getTrimString(row, defines[1][0]);
			if (name.length() == 0 || HeaderIdentifySupport.isTotalText(name)
					|| HeaderIdentifySupport.isNoDataRow(proc, row, headers)) {
				row.setIdentityType(HeaderIdentifySupport.INVALID);
			} else {
				row.setIdentityType(HeaderIdentifySupport.IMPORT);
			}
		}
	}
}
