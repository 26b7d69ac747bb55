/*
 * Serializable holder for one list of JXCondition. The list reference is stored and returned as
 * passed, with no copy, and stays null until set.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;
import java.util.List;

/** A group of fall-effect conditions. */
public class JXConGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<JXCondition> conditions;

	public List<JXCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<JXCondition> conditions) {
		this.conditions = conditions;
	}
}
