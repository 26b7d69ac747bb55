/*
 * Marks the rows of the listing quantity sheet as imported or invalid, using the four headers
 * defined below.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

/** Identifies the rows of the 05 listing sheet: a row with a listing code and a quantity is imported. */
public class QtyIdentify implements IXlsRowIdentify {

	private static final String[][] HEADERS = { { "序号", "" }, { "清单编号", "项目编码,清单编码,编码" },
			{ "清单名称", "项目名称,名称" }, { "清单工程量", "工程量,数量" } };

	public List<XlsHeader> getHeaders() {
		return HeaderIdentifySupport.headers(HEADERS);
	}

	public List<String> getIdentifyOptions() {
		return HeaderIdentifySupport.options(HeaderIdentifySupport.IMPORT);
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String code = proc.getTrimString(row, "清单编号");
			// Only the code column decides: a row with any non-empty code that is not a header or
			// title row is imported, whatever its quantity cell holds.
			if (code.length() == 0 || HeaderIdentifySupport.isNoDataRow(proc, row, headers)) {
				row.setIdentityType(HeaderIdentifySupport.INVALID);
			} else {
				row.setIdentityType(HeaderIdentifySupport.IMPORT);
			}
		}
	}
}
