/*
 * Serializable bean that identifies one condition by a sort name, a spec and a condition number,
 * and carries the OptionOperate list added by hand for it.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;
import java.util.List;

/** Option operations added by hand (element CGConGroup) to a condition of a fall-effect sort of one specialty. */
public class ManualCGGroupModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String spec;
	private String conNo;
	/**
	 * Despite the field name, this list holds OptionOperate entries, not the JXCondition objects
	 * that JXConGroup's list of the same name holds.
	 */
	private List<OptionOperate> conditions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getConNo() {
		return conNo;
	}

	public void setConNo(String conNo) {
		this.conNo = conNo;
	}

	public List<OptionOperate> getConditions() {
		return conditions;
	}

	public void setConditions(List<OptionOperate> conditions) {
		this.conditions = conditions;
	}
}
