/*
 * Holds one header cell's text and position, plus the property key it maps to. The constants are
 * the keys that HSSFUtil.guessProperty assigns and that SheetContext.initIndexes turns into column
 * indexes.
 */
package com.drametia.atom.shell.excel;

/** One header cell of an imported sheet: its text, column and the item property it feeds. */
public class CellDescriptor {

	public static final String NUMBER = "number";
	public static final String CODE = "code";
	public static final String NAME = "name";
	public static final String FEATURE = "feature";
	public static final String UNIT = "unit";
	public static final String QTY = "qty";
	public static final String PRICE = "price";
	public static final String TOTAL = "total";
	public static final String CTRL_PRICE = "ctrlPrice";
	public static final String CTRL_TOTAL = "ctrlTotal";

	private String text;

	/**
	 * The row index lets SheetContext find the lowest header row when a header spans two rows.
	 */
	private int rowIndex;

	private int colIndex;

	/**
	 * Null until a property is guessed or set; initIndexes ignores a null property.
	 */
	private String property;

	public CellDescriptor() {
	}

	public CellDescriptor(String text, int rowIndex, int colIndex) {
		this.text = text;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	@Override
	public String toString() {
		// For example, text 单价 in column 5 mapped to price prints 单价[5]=price.
		return text + "[" + colIndex + "]=" + property;
	}
}
