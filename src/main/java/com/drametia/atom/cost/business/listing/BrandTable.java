/*
 * Wraps one list of brand rows, appended in order by add.
 */
package com.drametia.atom.cost.business.listing;

import java.util.ArrayList;
import java.util.List;

/** A project's brand table: the list of brand rows. */
public class BrandTable {

	private List<BrandDetail> childItem = new ArrayList<BrandDetail>();

	/**
	 * Returns the live list, so changes made through it show in size and in later reads.
	 */
	public List<BrandDetail> getChildItem() {
		return childItem;
	}

	public void add(BrandDetail detail) {
		childItem.add(detail);
	}

	public int size() {
		return childItem.size();
	}
}
