/*
 * Plain mutable holder attaching a projCha and its content text to a sheetId, with an int
 * sequence; the setters store values as given and check nothing.
 */
package com.drametia.mole.commonservice.jjzb.model;

public class SheetProjCha {

	private String projCha;

	private String content;

	private String sheetId;

	/**
	 * Defaults to 0 if never set.
	 */
	private int sequence;

	public String getProjCha() {
		return projCha;
	}

	public void setProjCha(String projCha) {
		this.projCha = projCha;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}
