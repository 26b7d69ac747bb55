/*
 * Serializable bean for one condition: a number and a name as strings, plus the list of
 * OptionOperate for its options. The list reference is kept as given, with no copy, and every
 * field is null until set.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;
import java.util.List;

/** A fall-effect condition: its number, its name and the operations of each of its options. */
public class JXCondition implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Held as a string, and nothing here checks that it is numeric.
	 */
	private String conNo;
	private String conName;
	private List<OptionOperate> optionOperates;

	public String getConNo() {
		return conNo;
	}

	public void setConNo(String conNo) {
		this.conNo = conNo;
	}

	public String getConName() {
		return conName;
	}

	public void setConName(String conName) {
		this.conName = conName;
	}

	public List<OptionOperate> getOptionOperates() {
		return optionOperates;
	}

	public void setOptionOperates(List<OptionOperate> optionOperates) {
		this.optionOperates = optionOperates;
	}
}
