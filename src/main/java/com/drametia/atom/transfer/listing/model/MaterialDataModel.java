/*
 * Extends the base material row with number, mateNumber, RCJType, type, a hasContent flag, mateSrc
 * and a list of content rows. Two accessor pairs reach the same mateSrc field.
 */
package com.drametia.atom.transfer.listing.model;

import java.util.List;

/** Material row of a material library, with its content (含量) when it has one. */
public class MaterialDataModel extends BaseMaterialDataModel {
	private String number;
	private String mateNumber;
	private String RCJType;
	private String type;
	/**
	 * Set independently of contentDataModelList; nothing here checks that the flag agrees with
	 * whether the list is null or empty.
	 */
	private boolean hasContent;
	private String mateSrc;
	/**
	 * Stored and returned by reference, and null until set.
	 */
	private List<ContentDataModel> contentDataModelList;

	/**
	 * Second accessor pair under the bean property name matesrcstr; it reads and writes the same
	 * field as getMateSrc and setMateSrc, so a write through either pair is seen by both.
	 */
	public String getMatesrcstr() {
		return mateSrc;
	}

	public void setMatesrcstr(String matesrcstr) {
		this.mateSrc = matesrcstr;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMateNumber() {
		return mateNumber;
	}

	public void setMateNumber(String mateNumber) {
		this.mateNumber = mateNumber;
	}

	public String getRCJType() {
		return RCJType;
	}

	public void setRCJType(String RCJType) {
		this.RCJType = RCJType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isHasContent() {
		return hasContent;
	}

	public void setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
	}

	public String getMateSrc() {
		return mateSrc;
	}

	public void setMateSrc(String mateSrc) {
		this.mateSrc = mateSrc;
	}

	public List<ContentDataModel> getContentDataModelList() {
		return contentDataModelList;
	}

	public void setContentDataModelList(List<ContentDataModel> contentDataModelList) {
		this.contentDataModelList = contentDataModelList;
	}

}
