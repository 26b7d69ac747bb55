/*
 * Holds a named list of options and finds them by exact name or by type; the list is created on
 * first access if it is null.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

/** A named list of options, as read from an option file (e.g. Materials/CondOptionlst.cml, bid rule options). */
public class OptionList {

	private String name;
	private List<Option> optionList = new ArrayList<Option>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Option> getOptionList() {
		if (optionList == null) {
			optionList = new ArrayList<Option>();
		}
		return optionList;
	}

	/**
	 * Returns the first option with an equal name. A null name never matches.
	 */
	public Option getOptionByName(String name) {
		for (Option option : getOptionList()) {
			if (name != null && name.equals(option.getName())) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call, keeping list order. A null type gives an empty list.
	 */
	public List<Option> getOptionListByType(String type) {
		List<Option> result = new ArrayList<Option>();
		for (Option option : getOptionList()) {
			if (type != null && type.equals(option.getType())) {
				result.add(option);
			}
		}
		return result;
	}
}
