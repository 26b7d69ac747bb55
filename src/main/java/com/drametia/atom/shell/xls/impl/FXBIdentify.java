/*
 * Marks each row of the analysis sheet by testing, in order, for title or total rows, for a
 * missing code, and then for the code's shape. The headers and the three kinds come from HEADERS
 * and the public constants, built through HeaderIdentifySupport.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

/**
 * Identifies the rows of the 11 analysis sheet: 分部 (a title without code or unit), 清单 (a
 * listing code of 9 or 12 digits), 定额 (any other code) or 无效行.
 */
public class FXBIdentify implements IXlsRowIdentify {

	public static final String SPEC = "分部";

	public static final String LISTING = "清单";

	public static final String QUOTA = "定额";

	/**
	 * Each pair is a column name and its comma-separated alternative header texts; an empty alias
	 * means only the name itself is recognised.
	 */
	private static final String[][] HEADERS = { { "序号", "" },
			{ "编码", "清单编号,项目编码,清单编码,定额编号,编号" },
			{ "名称", "项目名称,清单名称,定额名称,名称及规格,项目名称及特征描述" },
			{ "项目特征", "项目特征描述,特征描述,特征" }, { "单位", "计量单位" }, { "工程量", "数量,清单工程量" },
			{ "综合单价", "单价" }, { "合价", "合计,金额" } };

	public List<XlsHeader> getHeaders() {
		return HeaderIdentifySupport.headers(HEADERS);
	}

	public List<String> getIdentifyOptions() {
		return HeaderIdentifySupport.options(SPEC, LISTING, QUOTA);
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			row.setIdentityType(identify(proc, row, headers));
		}
	}

	private String identify(XlsProc proc, XlsRow row, List<XlsHeader> headers) {
		// Line breaks inside the code cell are removed before the digit test.
		String code = proc.getTrimString(row, "编码").replaceAll("\n|\r", "");
		String name = proc.getTrimString(row, "名称");
		String unit = proc.getTrimString(row, "单位");
		if (HeaderIdentifySupport.isNoDataRow(proc, row, headers) || HeaderIdentifySupport.isTotalText(name)
				|| HeaderIdentifySupport.isTotalText(proc.getTrimString(row, "序号"))) {
			return HeaderIdentifySupport.INVALID;
		}
		// A codeless row is a caption only when it has a name and no unit; a name with a unit but
		// no code is discarded.
		if (code.length() == 0) {
			if (name.length() > 0 && unit.length() == 0) {
				return SPEC;
			}
			return HeaderIdentifySupport.INVALID;
		}
		if (isListingCode(code)) {
			return LISTING;
		}
		return QUOTA;
	}

	public static boolean isListingCode(String code) {
		// Exactly 9 or 12 digits: 010101001 and 010101001001 are listings, while a 10-digit code
		// or one with letters is a quota.
		return code != null && code.matches("\\d{9}(\\d{3})?");
	}
}
