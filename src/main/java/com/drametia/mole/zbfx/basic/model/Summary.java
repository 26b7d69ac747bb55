/*
 * Builds a tree of rule nodes, each with match conditions, two field lists and two child lists:
 * chapters in group and sub-items in items. Every method that puts a node into group or items also
 * points that node's owner at the parent. setMatches and the field setters keep the caller's list
 * as given. getMatchesStr and the field string getters flatten lists for display, containsMatch
 * searches the conditions, and clone copies a whole subtree as a detached root.
 */
package com.drametia.mole.zbfx.basic.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an economic-index rule file: the XML node it reads, its match conditions, the fields
 * it takes and totals, its chapters (group) and its sub-items (items).
 */
public class Summary implements Cloneable {
	/**
	 * Used by getMatchesStr, so two conditions print as "first AND second", each through Match's
	 * toString.
	 */
	private static final String MATCH_SPLIT = " AND ";

	private String code;
	private String name;
	private String node;
	private String type;
	private List<Match> matches;
	private List<String> fields;
	private List<String> summaryFields;
	private List<Summary> group;
	private List<Summary> items;
	/**
	 * The node whose group or items holds this one; null for a root and for every fresh clone.
	 */
	private Summary owner;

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

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Summary getOwner() {
		return owner;
	}

	public void setOwner(Summary owner) {
		this.owner = owner;
	}

	public List<Match> getMatches() {
		return matches;
	}

	public void setMatches(List<Match> matches) {
		this.matches = matches;
	}

	public void addMatch(Match match) {
		if (matches == null) {
			matches = new ArrayList<Match>();
		}
		matches.add(match);
	}

	public void removeMatch(Match match) {
		if (matches != null) {
			matches.remove(match);
		}
	}

	/**
	 * Whether a condition on the field name with the relation holds the value, as a plain rule
	 * equal to it or a range containing it.
	 */
	public boolean containsMatch(String matchName, Relation relation, String value) {
		// No conditions or no name means no match.
		if (matches == null || matchName == null) {
			return false;
		}
		for (Match match : matches) {
			// Name and relation must both agree, and the relation is compared by identity, so it
			// must be the same Relation instance.
			if (!matchName.equals(match.getName()) || relation != match.getRelation()) {
				continue;
			}
			if (match.getRules() == null) {
				continue;
			}
			for (Rule rule : match.getRules()) {
				// Range rules decide through their own contains, which is handed value even when
				// it is null; a plain rule needs a non-null value equal to its name.
				if (rule.isRange() ? rule.contains(value) : (value != null && value.equals(rule.getName()))) {
					return true;
				}
			}
		}
		return false;
	}

	public String getMatchesStr() {
		StringBuilder sb = new StringBuilder();
		if (matches != null) {
			for (int i = 0; i < matches.size(); i++) {
				// The separator goes only between conditions, so one condition prints alone and
				// none gives an empty string.
				if (i > 0) {
					sb.append(MATCH_SPLIT);
				}
				sb.append(matches.get(i).toString());
			}
		}
		return sb.toString();
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public String getFieldsStr() {
		return join(fields);
	}

	public List<String> getSummaryFields() {
		return summaryFields;
	}

	public void setSummaryFields(List<String> summaryFields) {
		this.summaryFields = summaryFields;
	}

	public String getSummaryFieldsStr() {
		return join(summaryFields);
	}

	/** The chapters under this node. */
	public List<Summary> getGroup() {
		return group;
	}

	/**
	 * Keeps the caller's list itself, so later addChildren calls append to that same list.
	 */
	public void setGroup(List<Summary> group) {
		this.group = group;
		if (group != null) {
			for (Summary child : group) {
				child.setOwner(this);
			}
		}
	}

	public void addChildren(Summary child) {
		if (group == null) {
			group = new ArrayList<Summary>();
		}
		child.setOwner(this);
		group.add(child);
	}

	/**
	 * Out-of-range indexes make List.add throw IndexOutOfBoundsException, after the child's owner
	 * has already been set.
	 */
	public void insertChildren(int index, Summary child) {
		if (group == null) {
			group = new ArrayList<Summary>();
		}
		child.setOwner(this);
		group.add(index, child);
	}

	/**
	 * Compares by identity, not equals, so a clone of a child is not found; -1 when group is null
	 * or the node is absent.
	 */
	public int indexOfChild(Summary child) {
		if (group == null) {
			return -1;
		}
		for (int i = 0; i < group.size(); i++) {
			if (group.get(i) == child) {
				return i;
			}
		}
		return -1;
	}

	/** The sub-items under this node. */
	public List<Summary> getItems() {
		return items;
	}

	public void setItems(List<Summary> items) {
		this.items = items;
		if (items != null) {
			for (Summary item : items) {
				item.setOwner(this);
			}
		}
	}

	public void addItem(Summary item) {
		if (items == null) {
			items = new ArrayList<Summary>();
		}
		item.setOwner(this);
		items.add(item);
	}

	/** A deep copy: conditions, fields, chapters and items are copied, the owner is not kept. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so each list still belongs to the original until it
		// is replaced below.
		Summary copy = (Summary) super.clone();
		copy.owner = null;
		if (matches != null) {
			copy.matches = new ArrayList<Match>();
			for (Match match : matches) {
				copy.matches.add((Match) match.clone());
			}
		}
		if (fields != null) {
			copy.fields = new ArrayList<String>(fields);
		}
		if (summaryFields != null) {
			copy.summaryFields = new ArrayList<String>(summaryFields);
		}
		if (group != null) {
			// Must be cleared before addChildren, or the cloned children would be appended to the
			// original's own group list; addChildren then creates a fresh list and sets each
			// clone's owner to the copy.
			copy.group = null;
			for (Summary child : group) {
				copy.addChildren((Summary) child.clone());
			}
		}
		if (items != null) {
			// Cleared for the same reason as group, so cloned items go into a new list owned by
			// the copy.
			copy.items = null;
			for (Summary item : items) {
				copy.addItem((Summary) item.clone());
			}
		}
		return copy;
	}

	/**
	 * Comma-joins without spaces, e.g. ["a", "b"] gives "a,b"; a null or empty list gives an empty
	 * string.
	 */
	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(list.get(i));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
