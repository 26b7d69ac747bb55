/*
 * Plain mutable holder pairing a sheetId with a matGrpNo and an int sequence; values pass through
 * the setters unchecked, and unset strings stay null.
 */
package com.drametia.mole.commonservice.jjzb.model;

public class SheetMatGrp {

	private String sheetId;

	private String matGrpNo;

	private int sequence;

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	public String getMatGrpNo() {
		return matGrpNo;
	}

	public void setMatGrpNo(String matGrpNo) {
		this.matGrpNo = matGrpNo;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}
