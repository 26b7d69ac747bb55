/*
 * Bean pairing a chapter code with its name; it has no equals or hashCode, so two chapters with
 * equal codes are still distinct objects.
 */
package com.drametia.atom.transfer.listing.model;

/** Chapter (section) of a listing or material library. */
public class Chapter {
	private String chapterCode;
	private String chapterName;

	public String getChapterCode() {
		return chapterCode;
	}

	public void setChapterCode(String chapterCode) {
		this.chapterCode = chapterCode;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

}
