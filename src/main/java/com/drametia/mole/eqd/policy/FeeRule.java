/*
 * Plain bean for one fee rule with no logic. preRule links one rule to another, so rules can form
 * a chain, and every field stays null until set.
 */
package com.drametia.mole.eqd.policy;

import java.util.List;

/**
 * A fee rule of the EQD policy-apply configuration: its name, description and policy scheme, the
 * policy files it applies and the rule whose policies come after its own.
 */
public class FeeRule {
	private String name;
	private String description;
	private String scheme;
	/**
	 * Holds policy file names as strings, not PolicyFile objects.
	 */
	private List<String> polcies;
	/**
	 * Null when no other rule's policies follow this one.
	 */
	private FeeRule preRule;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public List<String> getPolcies() {
		return polcies;
	}

	public void setPolcies(List<String> polcies) {
		this.polcies = polcies;
	}

	public FeeRule getPreRule() {
		return preRule;
	}

	public void setPreRule(FeeRule preRule) {
		this.preRule = preRule;
	}
}
