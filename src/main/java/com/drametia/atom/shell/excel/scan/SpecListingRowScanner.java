/*
 * Decides whether a row is a spec title with three tests in order: the indent test when it is
 * enabled, then a row whose every column lies in a merged range, then a named row with empty code,
 * unit and quantity cells. Total rows are rejected before the last two tests.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Accepts spec (分部) title rows: a row whose columns are all merged, or a row with a name but no
 * code, unit or quantity.
 */
public class SpecListingRowScanner implements IRowScanner {

	private Map<Long, CellRangeAddress> ranges;

	private boolean indentIsSpec;

	public SpecListingRowScanner(Map<Long, CellRangeAddress> ranges) {
		this(ranges, false);
	}

	public SpecListingRowScanner(Map<Long, CellRangeAddress> ranges, boolean indentIsSpec) {
		this.ranges = ranges;
		this.indentIsSpec = indentIsSpec;
	}

	public boolean canDealRow(Row row, SheetContext context) {
		// The untrimmed name is read here, and this test runs before the total check.
		if (indentIsSpec && HSSFUtil.getUnTrimValue(row, context.getNameIndex()).startsWith("    ")) {
			return true;
		}
		String name = HSSFUtil.getValue(row, context.getNameIndex());
		String number = HSSFUtil.getValue(row, context.getNumberIndex());
		if (isTotal(name) || isTotal(number)) {
			return false;
		}
		if (isRowAllMergeCells(row, context, ranges) && (name.length() > 0 || number.length() > 0)) {
			return true;
		}
		return name.length() > 0 && HSSFUtil.getValue(row, context.getCodeIndex()).length() == 0
				&& HSSFUtil.getValue(row, context.getUnitIndex()).length() == 0
				&& HSSFUtil.getValue(row, context.getQtyIndex()).length() == 0;
	}

	private static boolean isTotal(String text) {
		String t = text.replaceAll("\\s", "");
		// Whitespace is removed first, so "合 计" counts as a total.
		return t.equals("合计") || t.equals("小计") || t.equals("总计") || t.startsWith("本页小计") || t.startsWith("本页合计");
	}

	public static boolean isRowAllMergeCells(Row row, SheetContext context, Map<Long, CellRangeAddress> map) {
		if (row == null || map == null || map.isEmpty()) {
			return false;
		}
		// Every column from 0 to the context's maximum column must have a range, or up to the
		// row's last cell when the context has no maximum.
		int last = context.getMaxColIndex();
		if (last < 0) {
			last = row.getLastCellNum() - 1;
		}
		// A row with no cells has a last cell number of -1, so last becomes -2 and the row does
		// not count as merged.
		if (last < 0) {
			return false;
		}
		for (int col = 0; col <= last; col++) {
			if (map.get(HSSFUtil.rangeKey(row.getRowNum(), col)) == null) {
				return false;
			}
		}
		return true;
	}
}
