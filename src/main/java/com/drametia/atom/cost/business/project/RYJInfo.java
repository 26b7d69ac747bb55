/*
 * Keeps the list of records. getInfoItems hands out the live list, so additions through it or
 * through addItem change the stored records, while cloneItems and replaceInfoItmes work on copies.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

/** The hardware and real-name records (软硬件信息) written into a project at each bid export. */
public class RYJInfo {

	private List<RYJInfoItem> infoItems = new ArrayList<RYJInfoItem>();

	public List<RYJInfoItem> getInfoItems() {
		// The list is recreated when null, so callers never get null.
		if (infoItems == null) {
			infoItems = new ArrayList<RYJInfoItem>();
		}
		return infoItems;
	}

	public boolean isEmpty() {
		return getInfoItems().isEmpty();
	}

	public void addItem(RYJInfoItem item) {
		getInfoItems().add(item);
	}

	public List<RYJInfoItem> cloneItems() {
		List<RYJInfoItem> items = new ArrayList<RYJInfoItem>();
		for (RYJInfoItem item : getInfoItems()) {
			items.add(item.clone());
		}
		return items;
	}

	public void replaceInfoItmes(List<RYJInfoItem> items) {
		// Copies the given list, so later changes to that list don't reach this object; a null
		// list throws NullPointerException.
		infoItems = new ArrayList<RYJInfoItem>(items);
	}
}
