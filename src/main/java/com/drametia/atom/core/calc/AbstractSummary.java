/*
 * CostItemSummaryAdapter picks one subclass per cost item class. The subclass adds that item's
 * results into a value set, with the project parameters at hand.
 */
package com.drametia.atom.core.calc;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;

/** How the results of one kind of cost item are added into an owner's summary. */
public abstract class AbstractSummary {

	public abstract void addToSummary(CostItem item, ValueSet valueSet, IProjectParam projParam);
}
