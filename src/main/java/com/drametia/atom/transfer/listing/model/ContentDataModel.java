/*
 * Bean for one content row. It keeps material codes, a quantity in both numeric and text form, an
 * order number and a percent flag. The flag is exposed twice: once directly and once inverted.
 */
package com.drametia.atom.transfer.listing.model;

/** Content row of a quota or a semi-finished material: a material and its quantity. */
public class ContentDataModel {
	private String materialCode;
	private String mateMaterialCode;
	private String rcjtCode;
	/**
	 * Boxed Double, so a missing quantity can be null, unlike sequence, which defaults to 0.
	 * strQty is stored separately and is never parsed from qty or kept in step with it.
	 */
	private Double qty;
	private String strQty;
	private int sequence;
	private boolean calcPercent;

	/**
	 * Inverted view of calcPercent: setNCalcPercent(true) stores false, after which
	 * isCalcPercent() returns false. Both accessor pairs share the one field.
	 */
	public boolean isNCalcPercent() {
		return !calcPercent;
	}

	public void setNCalcPercent(boolean notCalcPercent) {
		this.calcPercent = !notCalcPercent;
	}

	public String getMaterialCode() {
		return materialCode;
	}

	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}

	public String getMateMaterialCode() {
		return mateMaterialCode;
	}

	public void setMateMaterialCode(String mateMaterialCode) {
		this.mateMaterialCode = mateMaterialCode;
	}

	public String getRcjtCode() {
		return rcjtCode;
	}

	public void setRcjtCode(String rcjtCode) {
		this.rcjtCode = rcjtCode;
	}

	public Double getQty() {
		return qty;
	}

	public void setQty(Double qty) {
		this.qty = qty;
	}

	public String getStrQty() {
		return strQty;
	}

	public void setStrQty(String strQty) {
		this.strQty = strQty;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean isCalcPercent() {
		return calcPercent;
	}

	public void setCalcPercent(boolean calcPercent) {
		this.calcPercent = calcPercent;
	}

}
