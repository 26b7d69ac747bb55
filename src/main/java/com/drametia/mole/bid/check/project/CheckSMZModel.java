/*
 * count and type are plain ints, so an unset node reads as type 0 with a count of 0.
 */
package com.drametia.mole.bid.check.project;

/** A real-name (实名制) check node: type 0 for registered records, 1 for unregistered, with their count. */
public class CheckSMZModel extends CheckZBDataModel {
	private int count;
	private int type;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
