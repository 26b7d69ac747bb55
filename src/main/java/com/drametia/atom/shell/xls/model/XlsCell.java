/*
 * Holds one read cell. Its text is never null, because the constructor and the setter turn null
 * into an empty string, so callers can trim or compare it directly.
 */
package com.drametia.atom.shell.xls.model;

/** One cell of a read sheet row: its text, column and whether it opens a merge across columns. */
public class XlsCell {

	private String text = "";

	private int colIndex;

	private boolean colspanCell;

	public XlsCell() {
	}

	public XlsCell(String text, int colIndex, boolean colspanCell) {
		this.text = text == null ? "" : text;
		this.colIndex = colIndex;
		this.colspanCell = colspanCell;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public boolean isColspanCell() {
		return colspanCell;
	}

	public void setColspanCell(boolean colspanCell) {
		this.colspanCell = colspanCell;
	}
}
