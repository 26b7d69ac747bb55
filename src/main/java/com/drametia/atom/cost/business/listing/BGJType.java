/*
 * Three stages, each carrying the display name that getName returns.
 */
package com.drametia.atom.cost.business.listing;

/** Whether a quota belongs to the rough (半) or finished (全) stage of a partial job. */
public enum BGJType {
	BGJ_NONE("无"), BGJ_HALF("半成品"), BGJ_WHOLE("成品");

	private String name;

	private BGJType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
