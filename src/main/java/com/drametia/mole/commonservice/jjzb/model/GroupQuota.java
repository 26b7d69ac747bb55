/*
 * Plain mutable holder linking a grpNo to a qno with a quotaSpec, an ifAddQty flag, a qtySumCoef
 * and a sequence; its getters and setters store values without checking them.
 */
package com.drametia.mole.commonservice.jjzb.model;

public class GroupQuota {

	private String grpNo;

	private String quotaSpec;

	private String qno;

	/**
	 * Starts false, and the two int fields start at 0, until their setters run.
	 */
	private boolean ifAddQty;

	private int qtySumCoef;

	private int sequence;

	public String getGrpNo() {
		return grpNo;
	}

	public void setGrpNo(String grpNo) {
		this.grpNo = grpNo;
	}

	public String getQuotaSpec() {
		return quotaSpec;
	}

	public void setQuotaSpec(String quotaSpec) {
		this.quotaSpec = quotaSpec;
	}

	public String getQno() {
		return qno;
	}

	public void setQno(String qno) {
		this.qno = qno;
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
