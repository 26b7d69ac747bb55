/*
 * Accepts listing rows by matching the whitespace-free code cell against one pattern.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/** Accepts listing rows: a named row whose code is a listing code (nine digits and a three-digit sub-code, or a supplementary 01B001 code). */
public class ListingRowScanner implements IRowScanner {

	/**
	 * Nine or twelve digits, or two digits, B and then three or six digits: 010101001,
	 * 010101001001 and 01B001 all match.
	 */
	private static final String LISTING_CODE = "\\d{9}(\\d{3})?|\\d{2}B\\d{3}(\\d{3})?";

	public boolean canDealRow(Row row, SheetContext context) {
		String code = HSSFUtil.getValue(row, context.getCodeIndex()).replaceAll("\\s", "");
		return isListingCode(code) && HSSFUtil.getValue(row, context.getNameIndex()).length() > 0;
	}

	public static boolean isListingCode(String code) {
		// A null code is never a listing code.
		return code != null && code.matches(LISTING_CODE);
	}
}
