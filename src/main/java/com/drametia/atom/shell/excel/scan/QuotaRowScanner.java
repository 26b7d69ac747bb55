/*
 * Accepts quota rows from the code and name cells, and uses the pricing type to decide whether a
 * quota needs a listing above it.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/**
 * Accepts quota rows: a named row with a code that is no listing code, following a listing (or
 * anywhere when the project is priced by quotas).
 */
public class QuotaRowScanner implements IRowScanner {

	private PricingType type;

	public QuotaRowScanner(PricingType type) {
		this.type = type;
	}

	public boolean canDealRow(Row row, SheetContext context) {
		String code = HSSFUtil.getValue(row, context.getCodeIndex()).replaceAll("\\s", "");
		// Codes holding 编码 or 编号 are column-title text, not quota codes.
		if (code.length() == 0 || ListingRowScanner.isListingCode(code) || code.contains("编码") || code.contains("编号")) {
			return false;
		}
		if (HSSFUtil.getValue(row, context.getNameIndex()).length() == 0) {
			return false;
		}
		// Under listing pricing, a quota row before any listing, or after a title clears it, is
		// rejected.
		return type == PricingType.QUOTA || context.getCurrentListing() != null;
	}
}
