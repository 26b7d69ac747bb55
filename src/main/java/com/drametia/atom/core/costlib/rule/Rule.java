/*
 * Builds and evaluates rule trees. Each branch tests the condition named by its code against its
 * name, and getConclusionRule descends through matching branches to a leaf whose value is the
 * answer. Branches are kept in order and edited through index-based and name-based helpers, and
 * assign and clone copy the whole tree.
 */
package com.drametia.atom.core.costlib.rule;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.condition.CondSet;

/** A rule tree: a branch's code is a condition name and its name the value it stands for (ELSE for any other); the reached branch's value is the conclusion. */
public class Rule implements Cloneable {

	public static final String ELSE = "ELSE";

	private String code;
	private String name;
	private String value;
	private String defValue;
	private List<Rule> items = new ArrayList<Rule>();

	public Rule() {
	}

	public Rule(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public List<Rule> getItems() {
		if (items == null) {
			items = new ArrayList<Rule>();
		}
		return items;
	}

	public int branchSize() {
		return getItems().size();
	}

	public Rule getBranch(int index) {
		if (index < 0 || index >= branchSize()) {
			return null;
		}
		return getItems().get(index);
	}

	/**
	 * Returns the first branch whose name is equal, null-safe, ignoring code.
	 */
	public Rule getBranch(String name) {
		for (Rule branch : getItems()) {
			if (same(name, branch.getName())) {
				return branch;
			}
		}
		return null;
	}

	public Rule getBranch(String code, String name) {
		return getBranch(indexOfBranch(code, name));
	}

	/**
	 * Both code and name must match, and a null matches only null.
	 */
	public int indexOfBranch(String code, String name) {
		List<Rule> list = getItems();
		for (int i = 0; i < list.size(); i++) {
			if (same(code, list.get(i).getCode()) && same(name, list.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Overriding this changes the type built by addBranch and insertBranch.
	 */
	public Rule createRuleBranch(String code, String name) {
		return new Rule(code, name);
	}

	public Rule addBranch(String code, String name) {
		Rule branch = createRuleBranch(code, name);
		getItems().add(branch);
		return branch;
	}

	public void addBranch(Rule branch) {
		getItems().add(branch);
	}

	/**
	 * An index outside 0 to size appends the branch instead.
	 */
	public Rule insertBranch(int index, String code, String name) {
		Rule branch = createRuleBranch(code, name);
		List<Rule> list = getItems();
		if (index < 0 || index > list.size()) {
			index = list.size();
		}
		list.add(index, branch);
		return branch;
	}

	public void delBranch(int index) {
		if (index >= 0 && index < branchSize()) {
			getItems().remove(index);
		}
	}

	public void clearBranch() {
		getItems().clear();
	}

	/**
	 * A rule without branches is its own conclusion. Only the first ELSE branch is kept, and it is
	 * tried only after no named branch produced a result, wherever it sits. Example: with branches
	 * Grade=A, Grade=B and ELSE, the condition Grade=B descends into B; if B's subtree gives null,
	 * ELSE is tried, and with no ELSE the result is null.
	 */
	public Rule getConclusionRule(CondSet condSet) {
		if (branchSize() == 0) {
			return this;
		}
		Rule elseBranch = null;
		for (Rule branch : getItems()) {
			if (ELSE.equals(branch.getName())) {
				if (elseBranch == null) {
					elseBranch = branch;
				}
				continue;
			}
			String condValue = condSet == null ? null : condSet.getCondValue(branch.getCode());
			if (condValue != null && condValue.equals(branch.getName())) {
				Rule result = branch.getConclusionRule(condSet);
				if (result != null) {
					return result;
				}
			}
		}
		return elseBranch == null ? null : elseBranch.getConclusionRule(condSet);
	}

	public String getConclusion(CondSet condSet) {
		Rule rule = getConclusionRule(condSet);
		return rule == null ? null : rule.getValue();
	}

	/**
	 * Rebuilds the branches as new plain Rule copies, so later edits to either tree don't affect
	 * the other.
	 */
	public void assign(Rule src) {
		if (src == null || src == this) {
			return;
		}
		code = src.code;
		name = src.name;
		value = src.value;
		defValue = src.defValue;
		List<Rule> copies = new ArrayList<Rule>();
		for (Rule branch : src.getItems()) {
			Rule copy = new Rule();
			copy.assign(branch);
			copies.add(copy);
		}
		items = copies;
	}

	/**
	 * Each branch is cloned recursively, so the copy shares no branch lists.
	 */
	@Override
	public Rule clone() throws CloneNotSupportedException {
		Rule result = (Rule) super.clone();
		result.items = new ArrayList<Rule>();
		for (Rule branch : getItems()) {
			result.items.add(branch.clone());
		}
		return result;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
