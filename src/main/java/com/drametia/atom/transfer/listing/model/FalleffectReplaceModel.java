/*
 * Bean holding an integer id, an option with its replacement noption, and a remark. The id
 * defaults to 0, and nothing here ties option to noption or keeps them different.
 */
package com.drametia.atom.transfer.listing.model;

/** Fall-effect option replacement rule of a quota-replace scheme. */
public class FalleffectReplaceModel {
	private int id;
	private String option;
	private String noption;
	private String remark;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getNoption() {
		return noption;
	}

	public void setNoption(String noption) {
		this.noption = noption;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
