/*
 * Plain mutable holder tying an mNo to a matGrpNo with an ifAddQty flag, a qtySumCoef and a
 * sequence; its getters and setters store values unchecked.
 */
package com.drametia.mole.commonservice.jjzb.model;

public class MatGrpMat {

	private String matGrpNo;

	private String mNo;

	private boolean ifAddQty;

	private int qtySumCoef;

	private int sequence;

	public String getMatGrpNo() {
		return matGrpNo;
	}

	public void setMatGrpNo(String matGrpNo) {
		this.matGrpNo = matGrpNo;
	}

	/**
	 * The accessor names keep the lowercase m of the field, giving getmNo and setmNo.
	 */
	public String getmNo() {
		return mNo;
	}

	public void setmNo(String mNo) {
		this.mNo = mNo;
	}

	public boolean isIfAddQty() {
		return ifAddQty;
	}

	public void setIfAddQty(boolean ifAddQty) {
		this.ifAddQty = ifAddQty;
	}

	public int getQtySumCoef() {
		return qtySumCoef;
	}

	public void setQtySumCoef(int qtySumCoef) {
		this.qtySumCoef = qtySumCoef;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}
