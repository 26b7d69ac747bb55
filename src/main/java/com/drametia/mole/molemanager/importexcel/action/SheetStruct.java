/*
 * Serializable pair of a workbook sheet name and the SheetType entry chosen for it. The entry
 * reference is shared, not copied, so a change to the entry shows through every sheet that holds
 * it.
 */
package com.drametia.mole.molemanager.importexcel.action;

import java.io.Serializable;

/** A sheet of the workbook being imported and the import entry it matched. */
public class SheetStruct implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sheetName;
	private SheetType type;

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public SheetType getType() {
		return type;
	}

	public void setType(SheetType type) {
		this.type = type;
	}
}
