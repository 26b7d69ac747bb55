/*
 * One read row: its cells, found by column index through getCell, and the kind string set by a row
 * identify.
 */
package com.drametia.atom.shell.xls.model;

import java.util.ArrayList;
import java.util.List;

/** One data row of a read sheet with the kind an identify gave it (导入, 无效行, 清单 ...). */
public class XlsRow {

	private int rowIndex;

	private String identityType;

	private List<XlsCell> cells = new ArrayList<XlsCell>();

	public XlsRow() {
	}

	public XlsRow(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public String getIdentityType() {
		return identityType;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public List<XlsCell> getCells() {
		return cells;
	}

	public void setCells(List<XlsCell> cells) {
		this.cells = cells;
	}

	/**
	 * A linear search by column index, not by list position; null when the column has no cell,
	 * which XlsProc turns into an empty placeholder.
	 */
	public XlsCell getCell(int colIndex) {
		for (XlsCell cell : cells) {
			if (cell.getColIndex() == colIndex) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * True for a row with no cells or with only whitespace text.
	 */
	public boolean isEmpty() {
		for (XlsCell cell : cells) {
			if (cell.getText().trim().length() > 0) {
				return false;
			}
		}
		return true;
	}
}
