/*
 * Plain mutable holder pairing a sheetId with a grpNo and an int ordering value stored in
 * sequnece; no field is validated.
 */
package com.drametia.mole.commonservice.jjzb.model;

public class SheetGroup {

	private String sheetId;

	private String grpNo;

	/**
	 * Defaults to 0 when never set.
	 */
	private int sequnece;

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	public String getGrpNo() {
		return grpNo;
	}

	public void setGrpNo(String grpNo) {
		this.grpNo = grpNo;
	}

	public int getSequnece() {
		return sequnece;
	}

	public void setSequnece(int sequnece) {
		this.sequnece = sequnece;
	}

}
