/*
 * Adds a free memo text to the standard adjustment's id, name, expression and display text; it has
 * no logic of its own.
 */
package com.drametia.atom.transfer.adjust.model;

/** Quota adjustment (换算) of a quota library: the standard adjustment with its memo. */
public class AdjustDataModel extends StdAdjustDataModel {
	private String memo;

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

}
