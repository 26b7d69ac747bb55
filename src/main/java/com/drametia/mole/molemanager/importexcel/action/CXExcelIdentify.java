/*
 * Decides whether a row of an imported sheet should be processed, reading cells at the column
 * indices a SheetContext supplies. A row qualifies if it is a special listing row: either its
 * number cell is non-empty and all its cells are merged, or its name cell starts with four spaces.
 * A row also qualifies if its number cell is empty but the name, feature or code cell has text, or
 * if the number is all digits or quota-style.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.scan.SpecListingRowScanner;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class CXExcelIdentify {
	private static final String NUMBER_PATTERN = "^\\d+$";
	/**
	 * Matches digits in ASCII or full-width brackets, or a decimal. Because matches() requires the
	 * whole string to fit, "(3)" and "2.5" pass but "2.5a" does not.
	 */
	private static final String QUOTA_NUMBER_PATTERN = "[\\(（]\\d+[\\)）]|\\d+\\.\\d+";
	
	public static boolean canDealRow(Sheet sheet, Row row, SheetContext context) {
		if(isSpeclisting(sheet, row, context) || canDealRow(row, context)) {
			return true;
		}
		return false;
	}
	
	private static boolean canDealRow(Row row, SheetContext context) {
		String number = HSSFUtil.getValue(row, context.getNumberIndex());
		// A row with no number is kept when any of name, feature or code has text, and rejected
		// only when all four are empty.
		if(StringUtil.isEmpty(number)) {
			String name = HSSFUtil.getValue(row, context.getNameIndex());
			String feature = HSSFUtil.getValue(row, context.getFeatureIndex());
			if(StringUtil.isEmpty(name) && StringUtil.isEmpty(feature)) {
				String code = HSSFUtil.getValue(row, context.getCodeIndex());
				if(StringUtil.isEmpty(code)) {
					return false;
				}
			}
			return true;
		}
		if(number.matches(QUOTA_NUMBER_PATTERN) || number.matches(NUMBER_PATTERN)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSpeclisting(Sheet sheet, Row row, SheetContext context) {
		Map<Long, CellRangeAddress> map = HSSFUtil.generateRangeMapping(sheet);
		String number = HSSFUtil.getValue(row, context.getNumberIndex());
		// The name column is read without trimming so that its four-space indent stays visible.
		String feature = HSSFUtil.getUnTrimValue(row, context.getNameIndex());
		if(isCXSpecExp(number, row, context, map) || (feature != null && feature.startsWith("    ")))
			return true;
		return false;
	}

	private static boolean isCXSpecExp(String number, Row row, SheetContext context, Map<Long, CellRangeAddress> map) {
		if(!"".equals(number) && SpecListingRowScanner.isRowAllMergeCells(row, context, map)) {
			return true;
		}
		return false;
	}
}
