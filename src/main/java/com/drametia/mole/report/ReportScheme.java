/*
 * Holds a named report scheme: a list of ReportSchemeItem entries plus the systemed and
 * project-scheme flags. Each setter catches ReportSchemeNullPointerException and discards it.
 * clone builds a new scheme through the setters and clones each item, so the copy's list and
 * entries are separate objects from the original's.
 */
package com.drametia.mole.report;

import java.util.ArrayList;
import java.util.List;

public class ReportScheme {
	private String name;
	/**
	 * Starts as an empty list, so clone can loop over it as long as setItemList has not stored
	 * null.
	 */
	private List<ReportSchemeItem> itemList = new ArrayList<ReportSchemeItem>();
	private boolean systemed;
	private boolean isProjectScheme;

	public boolean isProjectScheme() {
		return this.isProjectScheme;
	}

	public void setProjectScheme(boolean isProjectScheme) {
		try {
			this.isProjectScheme = isProjectScheme;
		} catch (ReportSchemeNullPointerException e) {
		}
	}

	public boolean isSystemed() {
		return this.systemed;
	}

	public void setSystemed(boolean systemed) {
		try {
			this.systemed = systemed;
		} catch (ReportSchemeNullPointerException e) {
		}
	}

	public ReportScheme() {
	}

	public ReportScheme(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		try {
			this.name = name;
		} catch (ReportSchemeNullPointerException e) {
		}
	}

	public List<ReportSchemeItem> getItemList() {
		// Returns the live list, so changes the caller makes show up in this scheme.
		return this.itemList;
	}

	public void setItemList(List<ReportSchemeItem> itemList) {
		try {
			this.itemList = itemList;
		} catch (ReportSchemeNullPointerException e) {
		}
	}

	@Override
	public ReportScheme clone() {
		try {
			ReportScheme reportScheme = new ReportScheme();
			reportScheme.setName(this.name);
			reportScheme.setSystemed(this.systemed);
			// isProjectScheme is not passed on, so the copy keeps false there; each item is copied
			// with ReportSchemeItem.clone.
			List list = new ArrayList();
			for (ReportSchemeItem item : this.itemList) {
				list.add(item.clone());
			}
			reportScheme.setItemList(list);
			return reportScheme;
		} catch (ReportSchemeNullPointerException e) {
		}
		return null;
	}
}
