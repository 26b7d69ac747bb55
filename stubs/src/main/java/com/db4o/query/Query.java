// Stands in for db4o's com.db4o.query.Query (db4o is served by no registry): a query over the stored objects.
package com.db4o.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.db4o.ObjectSet;

/**
 * A node of a query: the root holds class constraints and runs the query; descend(field) gives the node of
 * a field, which takes value constraints and ordering.
 */
public class Query {

	private final List<Object> source;
	private final Query parent;
	private final String fieldName;
	private final List<Class<?>> classConstraints = new ArrayList<Class<?>>();
	private final List<Constraint> constraints = new ArrayList<Constraint>();
	private final Map<String, Query> children = new LinkedHashMap<String, Query>();
	private int order;

	/** A root query over the objects of a store. */
	public Query(List<Object> source) {
		this(source, null, null);
	}

	private Query(List<Object> source, Query parent, String fieldName) {
		this.source = source;
		this.parent = parent;
		this.fieldName = fieldName;
	}

	/** A class keeps only its instances; any other value is compared with this node's value. */
	public Constraint constrain(Object constraint) {
		// A Class is a class constraint only at the root. On a field node it is compared with
		// equals like any value, whereas db4o constrains the field's type with it.
		if (constraint instanceof Class && parent == null) {
			classConstraints.add((Class<?>) constraint);
			return new Constraint(constraint);
		}
		Constraint c = new Constraint(constraint);
		constraints.add(c);
		return c;
	}

	public Query descend(String field) {
		Query child = children.get(field);
		if (child == null) {
			child = new Query(source, this, field);
			children.put(field, child);
		}
		return child;
	}

	/**
	 * Only ascending order is offered; db4o's Query also has orderDescending.
	 */
	public Query orderAscending() {
		order = 1;
		return this;
	}

	/** Runs the query from its root. */
	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> execute() {
		if (parent != null) {
			return parent.execute();
		}
		List<Object> found = new ArrayList<Object>();
		synchronized (source) {
			for (Object candidate : source) {
				if (matches(candidate)) {
					found.add(candidate);
				}
			}
		}
		final List<Query> ordering = new ArrayList<Query>();
		collectOrdering(ordering);
		if (!ordering.isEmpty()) {
			Collections.sort(found, new Comparator<Object>() {
				@SuppressWarnings({ "rawtypes" })
				public int compare(Object a, Object b) {
					for (Query node : ordering) {
						Object va = node.valueOf(a);
						Object vb = node.valueOf(b);
						int cmp;
						if (va == null || vb == null) {
							cmp = va == vb ? 0 : (va == null ? -1 : 1);
						} else if (va instanceof Number && vb instanceof Number) {
							cmp = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
						} else if (va instanceof Comparable) {
							cmp = ((Comparable) va).compareTo(vb);
						} else {
							cmp = String.valueOf(va).compareTo(String.valueOf(vb));
						}
						if (cmp != 0) {
							return cmp * node.order;
						}
					}
					return 0;
				}
			});
		}
		return new ObjectSet<T>((List<T>) found);
	}

	private void collectOrdering(List<Query> ordering) {
		if (order != 0) {
			ordering.add(this);
		}
		for (Query child : children.values()) {
			child.collectOrdering(ordering);
		}
	}

	private boolean matches(Object candidate) {
		if (parent == null) {
			for (Class<?> type : classConstraints) {
				if (!type.isInstance(candidate)) {
					return false;
				}
			}
		} else {
			Object value = valueOf(candidate);
			for (Constraint c : constraints) {
				if (!c.matches(value)) {
					return false;
				}
			}
		}
		for (Query child : children.values()) {
			if (!child.matches(candidate)) {
				return false;
			}
		}
		return true;
	}

	/** The value of this node's field path in the stored object. */
	private Object valueOf(Object root) {
		if (parent == null) {
			return root;
		}
		Object owner = parent.valueOf(root);
		if (owner == null) {
			return null;
		}
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}
}
