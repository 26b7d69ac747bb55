/*
 * A singleton registry maps cost item classes to summary strategies. A lookup walks the class and
 * then its superclasses, so a strategy for a base class also serves subclasses that have none of
 * their own. With no match, the default delegates to CostItem.addToSummary.
 */
package com.drametia.atom.core.calc;

import java.util.HashMap;
import java.util.Map;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;

/** Finds the summary way of a cost item class; a class without its own way adds its results as the item itself does. */
public class CostItemSummaryAdapter {

	private static CostItemSummaryAdapter instance;

	private final Map<Class<?>, AbstractSummary> summaries = new HashMap<Class<?>, AbstractSummary>();

	private final AbstractSummary itemSummary = new AbstractSummary() {
		@Override
		public void addToSummary(CostItem item, ValueSet valueSet, IProjectParam projParam) {
			item.addToSummary(valueSet, projParam);
		}
	};

	public static synchronized CostItemSummaryAdapter getInstance() {
		if (instance == null) {
			instance = new CostItemSummaryAdapter();
		}
		return instance;
	}

	public void registerSummary(Class<? extends CostItem> clazz, AbstractSummary summary) {
		// A second registration for the same class replaces the first.
		summaries.put(clazz, summary);
	}

	public AbstractSummary getCostItemSummary(Class<?> clazz) {
		Class<?> cur = clazz;
		// Only the superclass chain is searched, not interfaces. For C extends B extends CostItem,
		// it tries C, B, CostItem and then Object.
		while (cur != null) {
			AbstractSummary summary = summaries.get(cur);
			if (summary != null) {
				return summary;
			}
			cur = cur.getSuperclass();
		}
		return itemSummary;
	}
}
