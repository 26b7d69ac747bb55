// Stands in for db4o's com.db4o.ObjectSet (db4o is served by no registry).
package com.db4o;

import java.util.ArrayList;
import java.util.Collection;

/** The objects a query found, in result order. */
public class ObjectSet<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lacks db4o's hasNext, next and reset.
	 */
	public ObjectSet(Collection<T> items) {
		super(items);
	}
}
