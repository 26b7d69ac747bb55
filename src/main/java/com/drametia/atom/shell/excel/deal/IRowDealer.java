/*
 * Dealer half of each scanner/dealer pair in a row chain.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/** Imports the rows its paired scanner accepts, and finishes once the sheet is read. */
public interface IRowDealer {

	void dealRow(Row row, SheetContext context);

	/**
	 * Work saved across rows, such as QuotaDealer's quota list, is finished here.
	 */
	void dealAllDataGot(SheetContext context);
}
