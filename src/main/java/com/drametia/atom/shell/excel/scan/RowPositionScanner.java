/*
 * Accepts data rows by position and rejects project title rows found by the 工程名称 marker.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Accepts the rows of the data area: below the header and other than a 工程名称 title row. A
 * rejected row goes to the paired dealer, which stops the import at the next project's title.
 */
public class RowPositionScanner implements IRowScanner {

	public boolean canDealRow(Row row, SheetContext context) {
		if (row.getRowNum() <= context.getHeaderRowIndex()) {
			return false;
		}
		return getTitleName(row) == null;
	}

	/**
	 * The full-width and ASCII colon forms are both five characters long, so index + 5 starts the
	 * name. The first cell holding either form wins, and null means the row has no title.
	 */
	public static String getTitleName(Row row) {
		for (Cell cell : row) {
			String text = HSSFUtil.getCellValueAsString(cell);
			int index = text.indexOf("工程名称：");
			if (index < 0) {
				index = text.indexOf("工程名称:");
			}
			if (index >= 0) {
				return text.substring(index + 5).trim();
			}
		}
		return null;
	}
}
