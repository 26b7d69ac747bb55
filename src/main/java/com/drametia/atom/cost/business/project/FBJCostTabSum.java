/*
 * Sums the sub-item fee tables of the spec listings under an owner, one row per line code, and
 * passes its format type on to every row. It is built without a table code, so it replaces
 * getSourceTabs to read each spec listing's sub-item table instead of looking up a code.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.util.ExpressionFormat;

/** The sub-item fee tables (分部件构成表) of a unit project or of the whole project summed by line code. */
public class FBJCostTabSum extends CostTabSum {

	private ExpressionFormat.FormatType formatType;

	public FBJCostTabSum(CostItem owner) {
		super(owner, null);
	}

	public FBJCostTabSum(CostItem owner, ExpressionFormat.FormatType formatType) {
		super(owner, null);
		this.formatType = formatType;
	}

	public ExpressionFormat.FormatType getFormatType() {
		return formatType;
	}

	@Override
	protected CostTab getTabOf(CostItem item, String code) {
		return item instanceof SpecListing ? ((SpecListing) item).getFbjCostTab() : null;
	}

	@Override
	protected List<CostTab> getSourceTabs() {
		List<CostTab> result = new ArrayList<CostTab>();
		CostItem owner = getSumOwner();
		if (owner == null) {
			return result;
		}
		for (SpecListing spec : owner.getChildrenByClass(SpecListing.class)) {
			CostTab tab = spec.getFbjCostTab();
			if (tab != null) {
				result.add(tab);
			}
		}
		return result;
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		FBJCostTabSum row = new FBJCostTabSum(null, formatType);
		row.fillFrom(line);
		return row;
	}

	/** The rows of the unit project. */
	public void genItems() {
		// genItems and genPrjItems run the same merge. Which project level they cover depends only
		// on the owner given to the constructor.
		mergeCostTabs();
	}

	/** The rows of the whole project. */
	public void genPrjItems() {
		mergeCostTabs();
	}
}
