/*
 * Bean linking a listing number to a characteristic by integer code, optionally carrying the
 * characteristic object itself.
 */
package com.drametia.atom.transfer.listing.model;

/** Characteristic linked to a listing. */
public class ListCharacterDataModel {
	private String no;
	private int code;
	/**
	 * Stored as given; nothing checks that its code matches the code field, so callers must keep
	 * the two in step.
	 */
	private CharacterDataModel characterDataModel;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public CharacterDataModel getCharacterDataModel() {
		return characterDataModel;
	}

	public void setCharacterDataModel(CharacterDataModel characterDataModel) {
		this.characterDataModel = characterDataModel;
	}

}
