package com.drametia.atom.service.pojo;

/** Row of the material table. */
public class Material {
	private String code;
	private String mateCode;
	private String name;
	private String rcjcode;
	private String spec;
	private String unit;
	private String ctype;
	private boolean hascontent;
	private double price;
	private String spell;
	private String mtcode;
	private String matesrcstr;
	private String erpCode;
	private String erpRemark;
	private double afterTaxPrice;
	private double beforeTaxPrice;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMateCode() {
		return mateCode;
	}

	public void setMateCode(String mateCode) {
		this.mateCode = mateCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRcjcode() {
		return rcjcode;
	}

	public void setRcjcode(String rcjcode) {
		this.rcjcode = rcjcode;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public boolean isHascontent() {
		return hascontent;
	}

	public void setHascontent(boolean hascontent) {
		this.hascontent = hascontent;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getSpell() {
		return spell;
	}

	public void setSpell(String spell) {
		this.spell = spell;
	}

	public String getMtcode() {
		return mtcode;
	}

	public void setMtcode(String mtcode) {
		this.mtcode = mtcode;
	}

	public String getMatesrcstr() {
		return matesrcstr;
	}

	public void setMatesrcstr(String matesrcstr) {
		this.matesrcstr = matesrcstr;
	}

	public String getErpCode() {
		return erpCode;
	}

	public void setErpCode(String erpCode) {
		this.erpCode = erpCode;
	}

	public String getErpRemark() {
		return erpRemark;
	}

	public void setErpRemark(String erpRemark) {
		this.erpRemark = erpRemark;
	}

	public double getAfterTaxPrice() {
		return afterTaxPrice;
	}

	public void setAfterTaxPrice(double afterTaxPrice) {
		this.afterTaxPrice = afterTaxPrice;
	}

	public double getBeforeTaxPrice() {
		return beforeTaxPrice;
	}

	public void setBeforeTaxPrice(double beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}

}
