package com.drametia.mole.commonservice.matecode;

/** A stored material-code mapping: an old material code and the code that replaces it. */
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
