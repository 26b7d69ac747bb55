/*
 * Snapshots a quota's name and the state of each Content among the given items into ContentMemento
 * entries; other item kinds are skipped. Entries can be looked up by code.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.ArrayList;
import java.util.List;

/** The original state of a quota (name and contents) before adjustments changed it. */
public class QuotaMemento {

	private String name;

	/**
	 * Set only through its setter; nothing here derives it.
	 */
	private String modifyName;

	/**
	 * Holds only snapshots of Content items, in the order of the input list.
	 */
	private List<ContentMemento> contentMementoList = new ArrayList<ContentMemento>();

	public QuotaMemento() {
	}

	/** The original state of a quota of that name with those contents. */
	public QuotaMemento(String name, List<BaseItem> contents) {
		this.name = name;
		// Null contents give a memento with no content entries.
		if (contents != null) {
			for (BaseItem item : contents) {
				if (item instanceof Content) {
					contentMementoList.add(toMemento((Content) item));
				}
			}
		}
	}

	/**
	 * Package-visible so other classes in this package can snapshot one content the same way,
	 * including its base quantity, quantity expression and percent flag.
	 */
	static ContentMemento toMemento(Content content) {
		ContentMemento memento = new ContentMemento();
		memento.setCode(content.getCode());
		memento.setSubCode(content.getSubCode());
		memento.setRcjType(content.getRCJType());
		memento.setQty(content.getBaseQty());
		memento.setName(content.getName());
		memento.setQtyExp(content.getQtyExp());
		memento.setCalcPercent(content.isCalcPercent());
		return memento;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModifyName() {
		return modifyName;
	}

	public void setModifyName(String modifyName) {
		this.modifyName = modifyName;
	}

	public List<ContentMemento> getContentMementoList() {
		return contentMementoList;
	}

	public void setContentMementoList(List<ContentMemento> contentMementoList) {
		this.contentMementoList = contentMementoList;
	}

	/**
	 * Matches the code alone and ignores sub codes, so when two contents share a code the first in
	 * the list is returned; a null code always gives null.
	 */
	public ContentMemento getContentMemento(String code) {
		for (ContentMemento memento : contentMementoList) {
			if (code != null && code.equals(memento.getCode())) {
				return memento;
			}
		}
		return null;
	}

	public void addContentMemento(ContentMemento memento) {
		contentMementoList.add(memento);
	}
}
