/*
 * Each constant stores its GrpType tag, and getTag returns it unchanged: null for GRPLISTING and
 * cs for STEPCOST.
 */
package com.drametia.mole.query.h2.impl;

/**
 * The group kind an economic-index item is looked up in: any group of the sheet (GRPLISTING), or
 * only the step-cost groups, whose GrpType is "cs" (STEPCOST).
 */
public enum CalcGrpType {
	GRPLISTING(null),
	STEPCOST("cs");

	private String tag;

	private CalcGrpType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
