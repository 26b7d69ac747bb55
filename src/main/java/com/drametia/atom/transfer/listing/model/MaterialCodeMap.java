/*
 * Bean holding one mapping from an old material code to a new one; both strings are null until
 * set.
 */
package com.drametia.atom.transfer.listing.model;

/** Old to new material code pair. */
public class MaterialCodeMap {
	private String oldCode;
	private String newCode;

	public String getOldCode() {
		return oldCode;
	}

	public void setOldCode(String oldCode) {
		this.oldCode = oldCode;
	}

	public String getNewCode() {
		return newCode;
	}

	public void setNewCode(String newCode) {
		this.newCode = newCode;
	}

}
