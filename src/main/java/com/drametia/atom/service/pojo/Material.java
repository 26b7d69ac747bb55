/*
 * Material row bean that adds six columns of its own to those of BaseMaterialDataModel, each a
 * plain field behind a getter and a setter with no checks. The boolean hascontent is read through
 * isHascontent, the JavaBeans form for boolean properties, so mapping tools see it as the property
 * hascontent.
 */
package com.drametia.atom.service.pojo;

import com.drametia.atom.transfer.listing.model.BaseMaterialDataModel;

/** Row of the material table. */
public class Material extends BaseMaterialDataModel {
	private String code;
	private String mateCode;
	private String rcjcode;
	/**
	 * False until set.
	 */
	private boolean hascontent;
	private String mtcode;
	private String matesrcstr;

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

	public String getRcjcode() {
		return rcjcode;
	}

	public void setRcjcode(String rcjcode) {
		this.rcjcode = rcjcode;
	}

	public boolean isHascontent() {
		return hascontent;
	}

	public void setHascontent(boolean hascontent) {
		this.hascontent = hascontent;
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

}
