/*
 * Keeps a process-wide registry of option lists by group name, synchronized on the class.
 */
package com.drametia.atom.cost.extend.option;

import com.drametia.atom.core.costlib.condition.OptionList;

import java.util.HashMap;
import java.util.Map;

/** Option lists the program loads at start (工程信息, 概况信息 …), by group name. */
public class SystemOption {

	private static final Map<String, OptionList> OPTION_LISTS = new HashMap<String, OptionList>();

	public static synchronized void addOptionList(String name, OptionList optionList) {
		OPTION_LISTS.put(name, optionList);
	}

	/**
	 * An unknown name never yields null: an empty list carrying that name is created, stored and
	 * returned, so later gets share that instance until addOptionList replaces it.
	 */
	public static synchronized OptionList getOptionList(String name) {
		OptionList optionList = OPTION_LISTS.get(name);
		if (optionList == null) {
			optionList = new OptionList();
			optionList.setName(name);
			OPTION_LISTS.put(name, optionList);
		}
		return optionList;
	}
}
