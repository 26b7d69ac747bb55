/*
 * Scanner half of each scanner/dealer pair, tested on each row of the sheet.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/** Tells whether a sheet row is of the kind its paired dealer imports. */
public interface IRowScanner {

	boolean canDealRow(Row row, SheetContext context);
}
