package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

/** Identifies the rows of the 单位工程造价汇总表: each named summary line other than a total is kept. */
public class SpecListingIdentify implements IXlsRowIdentify {

	private static final String[][] HEADERS = { { "序号", "" }, { "汇总内容", "名称,项目名称,费用名称" },
			{ "金额", "金额(元),合计,合价" } };

	public List<XlsHeader> getHeaders() {
		return HeaderIdentifySupport.headers(HEADERS);
	}

	public List<String> getIdentifyOptions() {
		return HeaderIdentifySupport.options(HeaderIdentifySupport.IMPORT);
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String name = proc.getTrimString(row, "汇总内容");
			if (name.length() == 0 || HeaderIdentifySupport.isTotalText(name)
					|| HeaderIdentifySupport.isNoDataRow(proc, row, headers)) {
				row.setIdentityType(HeaderIdentifySupport.INVALID);
			} else {
				row.setIdentityType(HeaderIdentifySupport.IMPORT);
			}
		}
	}
}
