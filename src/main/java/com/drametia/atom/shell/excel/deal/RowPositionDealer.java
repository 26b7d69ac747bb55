/*
 * Records the row where data ends: the first row whose 工程名称 title equals the trimmed next title
 * name.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.scan.RowPositionScanner;

import org.apache.poi.ss.usermodel.Row;

/** Stops the import at the title row of the next project of the sheet. */
public class RowPositionDealer implements IRowDealer {

	public void dealRow(Row row, SheetContext context) {
		String next = context.getNextTitleName();
		// With no next title, or a stop row already set, nothing changes, so only the first match
		// counts.
		if (next == null || next.length() == 0 || context.getStopDataRowNum() != -1) {
			return;
		}
		String title = RowPositionScanner.getTitleName(row);
		if (title != null && title.equals(next.trim())) {
			context.setStopDataRowNum(row.getRowNum());
		}
	}

	public void dealAllDataGot(SheetContext context) {
	}
}
