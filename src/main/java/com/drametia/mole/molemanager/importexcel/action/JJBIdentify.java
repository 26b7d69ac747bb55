/*
 * Labels each row of an imported sheet either with the import option or as an invalid row. The
 * checks use the listing-code and sequence-number columns and scan every cell's text.
 * unavailingValues holds the title and header texts that mark a row as non-data. Headers are
 * loaded from QtyIdentifyGrid.xml on the first getHeaders call and cached in the field.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JJBIdentify implements IXlsRowIdentify {

	public static final String IMPORT = "导入";

	/**
	 * This initial set is replaced in the constructor.
	 */
	private Set<String> unavailingValues = new HashSet<String>();

	private List<XlsHeader> headers = new ArrayList<>();

	/**
	 * Chinese numerals zero to ten; when a code is present, a sequence number containing any of
	 * them, such as "三", marks the row invalid.
	 */
	static final String[] NUMBERS = new String[] { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	
	public JJBIdentify() {
		unavailingValues = CollectionUtil.createSet("分部分项工程量清单与计价表", "工程名称：", "序号", "清单编号", "项目编码", "项目名称", "项目特征描述",
				"项目名称及特征描述", "计量单位", "工程量");
	}

	public List<XlsHeader> getHeaders() {
		// Only an empty list triggers a read, so if the config yields nothing the file is read
		// again on every call.
		if (CollectionUtil.isEmpty(headers)) {
			readHeadersFromConfig();
			return headers;
		} else {
			return headers;
		}
	}

	private void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(XlsHeader.class);
		ca.autoMark(XlsHeader.class);
		headers = (List) ca.readConfig(SystemPathInfo.getImportXlsFilePath() + "QtyIdentifyGrid.xml");
	}

	@Override
	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList(IMPORT);
	}

	@Override
	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		if (CollectionUtil.isEmpty(rows) || CollectionUtil.isEmpty(headers)) {
			return;
		}
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String code = proc.getTrimString(row, "清单编号");
			String xh = proc.getTrimString(row, "序号");
			if (this.codeUnavailing(code, xh) || this.isNumberUnavailing(code, xh) || isRowInfoUnavailing(proc, row)) {
				row.setIdentityType("无效行");
			} else {
				row.setIdentityType(IMPORT);
			}
		}
	}

	/**
	 * With an empty code, the row is invalid when xh is empty or a header text. With a code
	 * present, it is invalid only when the code is a header text such as "项目编码".
	 */
	private boolean codeUnavailing(String code, String xh) {
		if (StringUtil.isStringEmptyOrNull(code)) {
			if (StringUtil.isStringEmptyOrNull(xh) || unavailingValues.contains(xh)) {
				return true;
			} else {
				return false;
			}
		} else {
			return unavailingValues.contains(code);
		}
	}

	/**
	 * The empty-code branch gives the same answer as codeUnavailing. With a code present, xh is
	 * checked for numerals first and then against the header texts.
	 */
	private boolean isNumberUnavailing(String code, String xh) {
		if (StringUtil.isStringEmptyOrNull(code)) {
			if (StringUtil.isStringEmptyOrNull(xh) || unavailingValues.contains(xh)) {
				return true;
			} else {
				return false;
			}
		} else {
			for (String number : NUMBERS) {
				if (xh.contains(number)) {
					return true;
				}
			}
			return unavailingValues.contains(xh);
		}
	}

	/**
	 * A cell containing "工程名称：" anywhere in its text marks the row invalid, even when the code and
	 * sequence columns look valid.
	 */
	public boolean isRowInfoUnavailing(XlsProc proc, XlsRow row) {
		// 在此配置删除行的规则
		for (XlsCell xlsCell : row.getCells()) {
			if (xlsCell.getText().contains("工程名称：")) {
				return true;
			}
		}
		return false;
	}
}
