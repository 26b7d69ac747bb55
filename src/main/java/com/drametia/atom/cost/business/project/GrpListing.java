/*
 * A calculable item fixed to the code FX whose children mix captions and listings; calcChildren
 * computes listings before captions, and summary totals only the listings, both through CalcUtil.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;

/** The group of listings of a spec listing (分部分项, code FX): captions and the listings under them. */
public class GrpListing extends CalcCostItem {

	public static final String CODE = "FX";

	public GrpListing() {
		setCode(CODE);
		setName("分部分项工程");
	}

	/** The captions directly in the group. */
	public List<Caption> getCaptions() {
		List<Caption> result = new ArrayList<Caption>();
		// Only direct children are checked, so captions nested deeper are not returned, and a new
		// list is built on each call.
		for (BaseItem item : getChildren()) {
			if (item instanceof Caption) {
				result.add((Caption) item);
			}
		}
		return result;
	}

	/** Listings before captions, since a caption sums the listings that follow it. */
	@Override
	protected void calcChildren(IProjectParam projParam) {
		CalcUtil.calcListingsThenCaptions(getChildren(), projParam);
	}

	/** 合计 (HJ) is the group's total, also where it was read in (a TB file to print) rather than calculated. */
	@Override
	public Double getValueByName(String name) {
		Double value = super.getValueByName(name);
		// The total is used only when the inherited lookup gives null for HJ, so a value found by
		// super always wins.
		return value == null && CalcUtil.HJ.equals(name) ? Double.valueOf(getTotal()) : value;
	}

	/** The total and results are those of the listings; captions only group them. */
	@Override
	protected void summary(IProjectParam projParam) {
		CalcUtil.sumListings(this, getChildren(), projParam);
	}
}
