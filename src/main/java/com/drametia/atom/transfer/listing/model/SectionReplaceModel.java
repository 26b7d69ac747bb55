/*
 * Bean for one rule that maps chapter to nchapter within a spec, keyed by an integer id that reads
 * 0 until set; nothing here keeps the two chapters different.
 */
package com.drametia.atom.transfer.listing.model;

/** Chapter replacement rule of a quota-replace scheme. */
public class SectionReplaceModel {
	private int id;
	private String spec;
	private String chapter;
	private String nchapter;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public String getNchapter() {
		return nchapter;
	}

	public void setNchapter(String nchapter) {
		this.nchapter = nchapter;
	}

}
