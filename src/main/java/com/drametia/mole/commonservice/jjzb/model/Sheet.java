/*
 * Plain bean for one sheet. The sequence is a primitive int, so a sheet whose order was never set
 * reads as 0 rather than null.
 */
package com.drametia.mole.commonservice.jjzb.model;

/** An economic-index sheet of a JJZB file: its id, its name and its order. */
public class Sheet {
	private String id;
	private String name;
	private int sequence;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
