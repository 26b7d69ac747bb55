/*
 * Holds one coefficient string for an adjust operation of the fall-effect model. executeEffect
 * does nothing here, so the value matters only to code that reads it through the getter.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;

/** A fall-effect operation that gives the adjust expression of a quota material, e.g. [code]+coefficient. */
public class AdjustEffect implements IOperate, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Stored as text and never parsed or checked in this class.
	 */
	private String coeffcient;

	public String getCoeffcient() {
		return coeffcient;
	}

	public void setCoeffcient(String coeffcient) {
		this.coeffcient = coeffcient;
	}

	/** The coefficient is applied by the fall-effect process itself, like QuotaEffect. */
	@Override
	public void executeEffect() {
	}
}
