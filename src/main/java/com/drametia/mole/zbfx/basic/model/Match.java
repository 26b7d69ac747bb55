/*
 * Holds the condition's field name, its Relation and an ordered list of Rule values. getRulesStr
 * and toString render them as text, and clone returns a copy whose rule list can change
 * independently.
 */
package com.drametia.mole.zbfx.basic.model;

import java.util.ArrayList;
import java.util.List;

/** A condition of a summary: an attribute name, a relation and the values (rules) to test. */
public class Match implements Cloneable {
	private String name;
	private Relation relation;
	private List<Rule> rules;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	public void addRule(Rule rule) {
		// The list is created lazily and stays null until the first rule is added; getRulesStr and
		// clone both allow for that.
		if (rules == null) {
			rules = new ArrayList<Rule>();
		}
		rules.add(rule);
	}

	/** The values joined by commas, as they are written between the brackets. */
	public String getRulesStr() {
		StringBuilder sb = new StringBuilder();
		if (rules != null) {
			// Values are joined in list order with no spaces: the rules a and b give a,b, and a
			// null list gives an empty string.
			for (int i = 0; i < rules.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(rules.get(i).getName());
			}
		}
		return sb.toString();
	}

	/** The condition as text, e.g. ZBMBMC=[管道,阀门]. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name == null ? "" : name);
		// A missing relation prints as =, matching the EQUALS default used when reading and
		// writing.
		sb.append(relation == null ? Relation.EQUALS.getCode() : relation.getCode());
		sb.append("[").append(getRulesStr()).append("]");
		return sb.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Match match = (Match) super.clone();
		if (rules != null) {
			// Both the list and each Rule are copied, so editing the clone's values never touches
			// the original; name and relation are shared, since a String and an enum cannot
			// change.
			match.rules = new ArrayList<Rule>();
			for (Rule rule : rules) {
				match.rules.add((Rule) rule.clone());
			}
		}
		return match;
	}
}
