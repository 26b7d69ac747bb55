/*
 * Holds rules in an ordered list that can be looked up by position, code or name, and copied with
 * assign or with clone. Both copy paths give the copy its own list and its own Rule objects, so a
 * change to one copy's rules does not reach the other.
 */
package com.drametia.atom.core.costlib.rule;

import java.util.ArrayList;
import java.util.List;

/** A named, versioned list of rules (e.g. the rate rules of a unit type, or the precision rules). */
public class RuleList implements Cloneable {

	private String name;
	private String ver;
	private List<Rule> items = new ArrayList<Rule>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	/**
	 * Recreates the list when the field is null, so every other member can work on it without a
	 * null check.
	 */
	public List<Rule> getItems() {
		if (items == null) {
			items = new ArrayList<Rule>();
		}
		return items;
	}

	public int size() {
		return getItems().size();
	}

	public Rule getItem(int index) {
		if (index < 0 || index >= size()) {
			return null;
		}
		return getItems().get(index);
	}

	/**
	 * Returns the position of the first rule whose code equals the given one; a null code or no
	 * match gives -1.
	 */
	public int indexOf(String code) {
		List<Rule> list = getItems();
		for (int i = 0; i < list.size(); i++) {
			if (code != null && code.equals(list.get(i).getCode())) {
				return i;
			}
		}
		return -1;
	}

	public Rule findRule(String name) {
		for (Rule rule : getItems()) {
			if (name != null && name.equals(rule.getName())) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * The argument is cast to Rule, so anything else throws ClassCastException.
	 */
	public void addItem(Object rule) {
		getItems().add((Rule) rule);
	}

	public void delItem(int index) {
		if (index >= 0 && index < size()) {
			getItems().remove(index);
		}
	}

	/**
	 * Does nothing for null or for itself; otherwise takes name and version and replaces the list
	 * with new Rule objects, each assigned from its source rule.
	 */
	public void assign(RuleList src) {
		if (src == null || src == this) {
			return;
		}
		name = src.name;
		ver = src.ver;
		List<Rule> copies = new ArrayList<Rule>();
		for (Rule rule : src.getItems()) {
			Rule copy = new Rule();
			copy.assign(rule);
			copies.add(copy);
		}
		items = copies;
	}

	@Override
	public RuleList clone() throws CloneNotSupportedException {
		RuleList result = (RuleList) super.clone();
		result.items = new ArrayList<Rule>();
		for (Rule rule : getItems()) {
			result.items.add(rule.clone());
		}
		return result;
	}
}
