/*
 * A plain holder for one sort key: column text, position number and direction string, with no
 * logic.
 */
package com.drametia.atom.cost.business.materialgroup;

/** One sort key of a material report: column text, order number and direction (升/降). */
public class SortInfo {

	private String text;

	private int no;

	private String sortType;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
}
