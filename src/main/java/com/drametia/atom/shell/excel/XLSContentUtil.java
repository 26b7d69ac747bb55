/*
 * Turns a sheet into an XlsContent in three passes. It first finds the header row among the top
 * rows by counting matching header texts. It then fixes each header's column from that row and the
 * one below, and finally reads every later row into XlsRow cells before handing the list to the
 * identify. Returns null for a null sheet or identify, and a content without rows when no header
 * is defined or no header row is found.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.shell.xls.special.XlsContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/** Reads a sheet into an XlsContent: locates the identify's headers, reads the rows below and lets the identify mark them. */
public class XLSContentUtil {

	/**
	 * The header search covers the first row and the 30 after it, capped at the sheet's last row.
	 */
	private static final int MAX_HEADER_ROWS = 30;

	public static XlsContent createXlsContent(IXlsRowIdentify identify, Sheet sheet, boolean skipEmptyRows) {
		if (sheet == null || identify == null) {
			return null;
		}
		XlsContent content = new XlsContent();
		content.setSheetName(sheet.getSheetName());
		List<XlsHeader> headers = new ArrayList<XlsHeader>();
		List<XlsHeader> defines = identify.getHeaders();
		if (defines != null) {
			for (XlsHeader header : defines) {
				XlsHeader copy = header.copy();
				// -1 marks the header as unlocated; locate only sets headers still at -1.
				copy.setIndex(-1);
				headers.add(copy);
			}
		}
		if (headers.isEmpty()) {
			return content;
		}
		int headerRow = -1;
		int best = 0;
		int last = Math.min(sheet.getLastRowNum(), sheet.getFirstRowNum() + MAX_HEADER_ROWS);
		for (int i = sheet.getFirstRowNum(); i <= last; i++) {
			int count = countMatches(sheet.getRow(i), headers);
			// Strictly greater, so on a tie the earlier row stays the header row.
			if (count > best) {
				best = count;
				headerRow = i;
			}
		}
		// With several headers, at least two must match in one row; a single header needs one
		// match.
		if (headerRow < 0 || (best < 2 && headers.size() > 1)) {
			return content;
		}
		int dataStart = headerRow + 1;
		locate(sheet.getRow(headerRow), headers);
		// Headers not found in the header row are searched in the next row, as in two-line
		// headers; if any is found there, data starts two rows below the header.
		if (locate(sheet.getRow(headerRow + 1), headers)) {
			dataStart = headerRow + 2;
		}
		content.setHeaders(headers);

		Map<Long, CellRangeAddress> ranges = HSSFUtil.generateRangeMapping(sheet);
		List<XlsRow> rows = new ArrayList<XlsRow>();
		for (int i = dataStart; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			XlsRow xlsRow = new XlsRow(i);
			for (Cell cell : row) {
				CellRangeAddress range = ranges.get(HSSFUtil.rangeKey(i, cell.getColumnIndex()));
				// Only the top-left cell of a range wider than one column counts as spanning; a
				// range over columns 2-4 of this row marks column 2 only.
				boolean colspan = range != null && range.getFirstColumn() == cell.getColumnIndex()
						&& range.getFirstRow() == i && range.getLastColumn() > range.getFirstColumn();
				xlsRow.getCells().add(new XlsCell(HSSFUtil.getCellValueAsString(cell), cell.getColumnIndex(), colspan));
			}
			if (skipEmptyRows && xlsRow.isEmpty()) {
				continue;
			}
			rows.add(xlsRow);
		}
		content.setRows(rows);
		identify.identify(rows, headers);
		return content;
	}

	private static int countMatches(Row row, List<XlsHeader> headers) {
		if (row == null) {
			return 0;
		}
		int count = 0;
		for (XlsHeader header : headers) {
			for (Cell cell : row) {
				if (header.matches(HSSFUtil.getCellValueAsString(cell))) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	private static boolean locate(Row row, List<XlsHeader> headers) {
		if (row == null) {
			return false;
		}
		boolean found = false;
		for (XlsHeader header : headers) {
			if (header.getIndex() >= 0) {
				continue;
			}
			for (Cell cell : row) {
				if (header.matches(HSSFUtil.getCellValueAsString(cell))) {
					header.setIndex(cell.getColumnIndex());
					found = true;
					break;
				}
			}
		}
		return found;
	}
}
