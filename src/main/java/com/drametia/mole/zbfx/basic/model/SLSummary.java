/*
 * Extends the Summary rule node with one more string, jldw, kept through a plain getter and
 * setter.
 */
package com.drametia.mole.zbfx.basic.model;

/** A single-element summary: its values are converted to the unit jldw before they are added. */
public class SLSummary extends Summary {
	private String jldw;

	public String getJldw() {
		return jldw;
	}

	public void setJldw(String jldw) {
		this.jldw = jldw;
	}
}
