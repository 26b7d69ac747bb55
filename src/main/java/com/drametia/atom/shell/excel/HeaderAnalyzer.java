/*
 * Scans the top rows of a sheet for the first row with at least three short cells holding header
 * keywords, and turns that row's non-empty cells into CellDescriptors. When the next row also has
 * a keyword, its cells replace those in the same columns, which covers two-row headers. An empty
 * list means no header was found.
 */
package com.drametia.atom.shell.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/** Finds the header row of a bill-of-quantities sheet and describes its cells. */
public class HeaderAnalyzer {

	private static final int MAX_SCAN_ROWS = 30;

	private static final String[] KEYWORDS = { "序号", "编码", "编号", "名称", "特征", "单位", "工程量", "数量", "单价", "合价" };

	public List<CellDescriptor> findHeaderCellDescriptor(Sheet sheet) {
		List<CellDescriptor> descriptors = new ArrayList<CellDescriptor>();
		if (sheet == null) {
			return descriptors;
		}
		Row header = null;
		// From the first row to first + 30, or to the last row if that comes sooner, so at most 31
		// rows are checked.
		int last = Math.min(sheet.getLastRowNum(), sheet.getFirstRowNum() + MAX_SCAN_ROWS);
		for (int i = sheet.getFirstRowNum(); i <= last; i++) {
			Row row = sheet.getRow(i);
			if (row != null && countKeywords(row) >= 3) {
				header = row;
				break;
			}
		}
		if (header == null) {
			return descriptors;
		}
		List<Integer> cols = new ArrayList<Integer>();
		for (Cell cell : header) {
			String text = HSSFUtil.getCellValueAsString(cell).trim();
			if (text.length() > 0) {
				descriptors.add(new CellDescriptor(text, header.getRowNum(), cell.getColumnIndex()));
				cols.add(cell.getColumnIndex());
			}
		}
		Row next = sheet.getRow(header.getRowNum() + 1);
		// A second header row needs only one keyword. Its cells replace same-column cells from the
		// row above and are appended at the end, so the list is no longer in column order.
		if (next != null && countKeywords(next) > 0) {
			for (Cell cell : next) {
				String text = HSSFUtil.getCellValueAsString(cell).trim();
				if (text.length() == 0) {
					continue;
				}
				int col = cell.getColumnIndex();
				int index = cols.indexOf(col);
				if (index >= 0) {
					descriptors.remove(index);
					cols.remove(index);
				}
				descriptors.add(new CellDescriptor(text, next.getRowNum(), col));
				cols.add(col);
			}
		}
		return descriptors;
	}

	private int countKeywords(Row row) {
		int count = 0;
		for (Cell cell : row) {
			String text = HSSFUtil.getCellValueAsString(cell).replaceAll("\\s", "");
			// Text longer than 12 characters after removing whitespace is treated as data and not
			// counted. Each cell counts at most once, however many keywords it contains.
			if (text.length() == 0 || text.length() > 12) {
				continue;
			}
			for (String keyword : KEYWORDS) {
				if (text.contains(keyword)) {
					count++;
					break;
				}
			}
		}
		return count;
	}
}
