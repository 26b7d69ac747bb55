/*
 * Bean holding an integer code, a name and a list of option values.
 */
package com.drametia.atom.transfer.listing.model;

import java.util.List;

/** Listing characteristic (项目特征) with its option values. */
public class CharacterDataModel {
	private int code;
	private String name;
	/**
	 * The list is stored and returned as the same reference, so a caller's later changes show
	 * here; it is null until set.
	 */
	private List<String> options;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

}
