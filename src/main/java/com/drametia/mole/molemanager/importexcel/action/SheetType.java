/*
 * Serializable bean for one import entry, with four strings kept as configured. It has one check,
 * matchName, which decides by prefix whether a sheet belongs to the entry.
 */
package com.drametia.mole.molemanager.importexcel.action;

import java.io.Serializable;

/**
 * An entry of importExcel.xml (element ImportType): which sheets it takes (names separated by
 * commas), where their rows go (GrpListing or StepCost), the import type and what they belong to.
 */
public class SheetType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String position;
	private String type;
	private String belong;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBelong() {
		return belong;
	}

	public void setBelong(String belong) {
		this.belong = belong;
	}

	/** Whether the sheet name is, or starts with, one of this entry's names. */
	public boolean matchName(String sheetName) {
		// A null on either side never matches.
		if (sheetName == null || name == null) {
			return false;
		}
		// Surrounding spaces are dropped from the sheet name and each part is trimmed. For
		// example, with name "Listing, Step" the sheet " Listing 1 " matches because "Listing 1"
		// starts with "Listing".
		String sheet = sheetName.trim();
		for (String part : name.split(",")) {
			String typeName = part.trim();
			// Parts left empty by stray commas, as in "A,,B", are skipped. The first part that
			// prefixes the sheet name ends the search.
			if (typeName.length() > 0 && sheet.startsWith(typeName)) {
				return true;
			}
		}
		return false;
	}
}
