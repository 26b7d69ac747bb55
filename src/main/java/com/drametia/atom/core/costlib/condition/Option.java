/*
 * Holds an option's code, name, type and an ordered list of choices. Callers build the list with
 * addOptionItem and look choices up by code or collect their names.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

/** A named option (e.g. 优质工程等级) with its choices. */
public class Option {

	private String code;
	private String name;
	private String type;
	private List<OptionItem> optionItemList = new ArrayList<OptionItem>();

	public Option() {
	}

	public Option(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<OptionItem> getOptionItemList() {
		if (optionItemList == null) {
			optionItemList = new ArrayList<OptionItem>();
		}
		return optionItemList;
	}

	public int subSize() {
		return getOptionItemList().size();
	}

	/**
	 * Returns the new item so the caller can keep setting it up. Duplicate codes are allowed.
	 */
	public OptionItem addOptionItem(String code, String name) {
		OptionItem item = new OptionItem(code, name);
		getOptionItemList().add(item);
		return item;
	}

	/**
	 * Returns the name of the first item whose code is equal. A null code, or no match, gives
	 * null.
	 */
	public String code2Name(String code) {
		for (OptionItem item : getOptionItemList()) {
			if (code != null && code.equals(item.getCode())) {
				return item.getName();
			}
		}
		return null;
	}

	/**
	 * Appends every choice's name, in list order, to the caller's list instead of returning a new
	 * one.
	 */
	public void getNameList(List<String> names) {
		for (OptionItem item : getOptionItemList()) {
			names.add(item.getName());
		}
	}
}
