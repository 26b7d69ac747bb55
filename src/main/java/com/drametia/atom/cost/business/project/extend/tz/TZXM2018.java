/*
 * Extends TZXM with the fields of the 2018 format. Its clone builds on TZXM.clone, so the options
 * list is copied as well as optionItems.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.condition.OptionItem;

/** A feature item of the 2018 format: adds a code, the input widget and structured choices. */
public class TZXM2018 extends TZXM {

	private String tzbm;

	private String widgetType;

	private String tznrSplit;

	private List<OptionItem> optionItems;

	public String getTzbm() {
		return tzbm;
	}

	public void setTzbm(String tzbm) {
		this.tzbm = tzbm;
	}

	public String getWidgetType() {
		return widgetType;
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

	public String getTznrSplit() {
		return tznrSplit;
	}

	public void setTznrSplit(String tznrSplit) {
		this.tznrSplit = tznrSplit;
	}

	public List<OptionItem> getOptionItems() {
		return optionItems;
	}

	public void setOptionItems(List<OptionItem> optionItems) {
		this.optionItems = optionItems;
	}

	/**
	 * The new optionItems list holds the same OptionItem objects. Changing an item's fields shows
	 * in both copies, but adding or removing items does not.
	 */
	@Override
	public TZXM2018 clone() throws CloneNotSupportedException {
		TZXM2018 tzxm = (TZXM2018) super.clone();
		if (optionItems != null) {
			tzxm.optionItems = new ArrayList<OptionItem>(optionItems);
		}
		return tzxm;
	}
}
