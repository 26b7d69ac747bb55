/*
 * Static helpers around POI workbooks for the sheet import. They load a workbook from a path, save
 * one, list sheet names, copy rows with their styles, values and single-row merged regions, read
 * cells as text, map merged cells and guess header properties. Styles copied across workbooks are
 * cloned once per source style and kept in a static cache keyed by target workbook. The cache
 * grows until clearStyleCache is called.
 */
package com.drametia.atom.shell.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;

/** Helpers over POI workbooks: open, save, copy rows with their styles, read cell text. */
public class HSSFUtil {

	/**
	 * Allows up to ten decimals and drops trailing zeros, so 3.0 reads as 3 and 0.50 as 0.5.
	 */
	private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.##########");

	/**
	 * Maps each target workbook to a map from source style to its clone. The map is not
	 * synchronized.
	 */
	private static Map<Workbook, Map<CellStyle, CellStyle>> styleCache = new HashMap<Workbook, Map<CellStyle, CellStyle>>();

	public static Workbook getWorkbook(String fileName) throws IOException {
		File file = new File(fileName);
		// A missing file returns null rather than throwing.
		if (!file.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		try {
			// WorkbookFactory detects the format from the content. Failures other than IOException
			// are wrapped in one, and the stream is closed in every case.
			return WorkbookFactory.create(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns false for a null argument or a write failure, printing the stack trace; an existing
	 * file is overwritten.
	 */
	public static boolean saveExcleFile(Workbook workbook, String fileName) {
		if (workbook == null || fileName == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			workbook.write(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The cache holds every target workbook and its cloned styles until this is called.
	 */
	public static void clearStyleCache() {
		styleCache.clear();
	}

	public static String[] getSheetNamesInWorkbook(Workbook workbook) {
		if (workbook == null) {
			return new String[0];
		}
		String[] names = new String[workbook.getNumberOfSheets()];
		for (int i = 0; i < names.length; i++) {
			names[i] = workbook.getSheetName(i);
		}
		return names;
	}

	public static String[] getSheetNamesInWorkbook(HSSFWorkbook workbook) {
		return getSheetNamesInWorkbook((Workbook) workbook);
	}

	/**
	 * For each source cell, copies its style into the cell of the same column in destRow, creating
	 * that cell when missing, and copies the value too when copyValue is set. The row height is
	 * copied as well. workbook is the destination book: styles from it are reused directly, and
	 * styles from another book are cloned through the cache.
	 */
	public static void copyRow(Workbook workbook, Row srcRow, Row destRow, boolean copyValue) {
		if (srcRow == null || destRow == null) {
			return;
		}
		destRow.setHeight(srcRow.getHeight());
		boolean sameBook = srcRow.getSheet().getWorkbook() == workbook;
		for (Cell srcCell : srcRow) {
			Cell destCell = destRow.getCell(srcCell.getColumnIndex());
			if (destCell == null) {
				destCell = destRow.createCell(srcCell.getColumnIndex());
			}
			CellStyle style = srcCell.getCellStyle();
			if (style != null) {
				destCell.setCellStyle(sameBook ? style : getCachedStyle(workbook, style));
			}
			if (copyValue) {
				copyCellValue(srcCell, destCell);
			}
		}
		Sheet srcSheet = srcRow.getSheet();
		Sheet destSheet = destRow.getSheet();
		for (int i = 0; i < srcSheet.getNumMergedRegions(); i++) {
			CellRangeAddress range = srcSheet.getMergedRegion(i);
			// Only regions lying entirely in the source row are repeated, and only if the same
			// range is not already there. For example, columns 0 to 2 of the source row become
			// columns 0 to 2 of the destination row.
			if (range.getFirstRow() == srcRow.getRowNum() && range.getLastRow() == srcRow.getRowNum()) {
				CellRangeAddress newRange = new CellRangeAddress(destRow.getRowNum(), destRow.getRowNum(),
						range.getFirstColumn(), range.getLastColumn());
				if (!hasMergedRegion(destSheet, newRange)) {
					destSheet.addMergedRegion(newRange);
				}
			}
		}
	}

	private static boolean hasMergedRegion(Sheet sheet, CellRangeAddress range) {
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress exist = sheet.getMergedRegion(i);
			if (exist.getFirstRow() == range.getFirstRow() && exist.getLastRow() == range.getLastRow()
					&& exist.getFirstColumn() == range.getFirstColumn()
					&& exist.getLastColumn() == range.getLastColumn()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The clone is created once per source style, so copying many rows adds few styles to the
	 * target book.
	 */
	private static CellStyle getCachedStyle(Workbook workbook, CellStyle style) {
		Map<CellStyle, CellStyle> styles = styleCache.get(workbook);
		if (styles == null) {
			styles = new HashMap<CellStyle, CellStyle>();
			styleCache.put(workbook, styles);
		}
		CellStyle newStyle = styles.get(style);
		if (newStyle == null) {
			newStyle = workbook.createCellStyle();
			newStyle.cloneStyleFrom(style);
			styles.put(style, newStyle);
		}
		return newStyle;
	}

	/**
	 * String cells lose their rich formatting. Formulas are copied as formula text, and blank or
	 * unknown types make the target blank.
	 */
	private static void copyCellValue(Cell srcCell, Cell destCell) {
		switch (srcCell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			destCell.setCellValue(srcCell.getRichStringCellValue().getString());
			break;
		case Cell.CELL_TYPE_NUMERIC:
			destCell.setCellValue(srcCell.getNumericCellValue());
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			destCell.setCellValue(srcCell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_FORMULA:
			destCell.setCellFormula(srcCell.getCellFormula());
			break;
		case Cell.CELL_TYPE_ERROR:
			destCell.setCellErrorValue(srcCell.getErrorCellValue());
			break;
		default:
			destCell.setCellType(Cell.CELL_TYPE_BLANK);
			break;
		}
	}

	/**
	 * Formula cells are read through their cached result type, so a formula that evaluated to 12.5
	 * reads as 12.5. Date-formatted numbers read as yyyy-MM-dd, other numbers go through
	 * NUMBER_FORMAT, and errors, blanks and a null cell give empty text.
	 */
	public static String getCellValueAsString(Cell cell) {
		if (cell == null) {
			return "";
		}
		int type = cell.getCellType();
		if (type == Cell.CELL_TYPE_FORMULA) {
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
		case Cell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString();
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return new java.text.SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
			}
			return NUMBER_FORMAT.format(cell.getNumericCellValue());
		case Cell.CELL_TYPE_BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	public static String getValue(Row row, int colIndex) {
		return getUnTrimValue(row, colIndex).trim();
	}

	/**
	 * A null row or negative column gives empty text, so a property column left at -1 simply reads
	 * as empty.
	 */
	public static String getUnTrimValue(Row row, int colIndex) {
		if (row == null || colIndex < 0) {
			return "";
		}
		return getCellValueAsString(row.getCell(colIndex));
	}

	/**
	 * Maps every cell covered by a merged region to that region, keyed by rangeKey, so a cell's
	 * region is found in one lookup. A region of 2 rows by 3 columns adds six keys.
	 */
	public static Map<Long, CellRangeAddress> generateRangeMapping(Sheet sheet) {
		Map<Long, CellRangeAddress> map = new HashMap<Long, CellRangeAddress>();
		if (sheet == null) {
			return map;
		}
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
				for (int c = range.getFirstColumn(); c <= range.getLastColumn(); c++) {
					map.put(rangeKey(r, c), range);
				}
			}
		}
		return map;
	}

	public static long rangeKey(int rowIndex, int colIndex) {
		// Puts the row in the high 32 bits and the column in the low 32. Masking stops a negative
		// column from filling the high bits. For example, row 1 and column 2 give 4294967298.
		return ((long) rowIndex << 32) | (colIndex & 0xffffffffL);
	}

	/**
	 * Gives each descriptor the property its text suggests, unless an earlier descriptor in the
	 * list already took that property. Later matches are left unchanged, so the first column wins.
	 */
	public static void guessProperty(List<CellDescriptor> descriptors) {
		if (descriptors == null) {
			return;
		}
		List<String> used = new ArrayList<String>();
		for (CellDescriptor descriptor : descriptors) {
			String property = guessProperty(descriptor.getText());
			if (property != null && !used.contains(property)) {
				descriptor.setProperty(property);
				used.add(property);
			}
		}
	}

	private static String guessProperty(String text) {
		if (text == null) {
			return null;
		}
		// Whitespace is removed first, so a spaced header such as "单 价" still matches.
		String t = text.replaceAll("\\s", "");
		if (t.contains("序号")) {
			return CellDescriptor.NUMBER;
		}
		if (t.contains("编码") || t.contains("编号")) {
			return CellDescriptor.CODE;
		}
		if (t.contains("名称")) {
			return CellDescriptor.NAME;
		}
		if (t.contains("特征")) {
			return CellDescriptor.FEATURE;
		}
		if (t.contains("单位")) {
			return CellDescriptor.UNIT;
		}
		if (t.contains("工程量") || t.contains("数量")) {
			return CellDescriptor.QTY;
		}
		// The control tests come before the plain price and total tests, because a control header
		// also contains 单价, 合价 or 合计. For example, 控制单价 maps to ctrlPrice, not price.
		if (t.contains("控制") && t.contains("单价")) {
			return CellDescriptor.CTRL_PRICE;
		}
		if (t.contains("控制") && (t.contains("合价") || t.contains("合计"))) {
			return CellDescriptor.CTRL_TOTAL;
		}
		if (t.contains("单价")) {
			return CellDescriptor.PRICE;
		}
		// 金额 counts as a total only here, after every unit-price test has failed.
		if (t.contains("合价") || t.contains("合计") || t.contains("金额")) {
			return CellDescriptor.TOTAL;
		}
		return null;
	}
}
