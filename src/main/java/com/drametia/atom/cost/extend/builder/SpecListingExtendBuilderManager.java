/*
 * Makes sure a spec listing has a GrpListing, inserted at the front if missing, and a StepCost,
 * appended if missing. It then marks its extend costs and itself uncalculated and calls
 * getRGPriceDiffSum on it; a null listing is ignored.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;

/** Completes a spec listing: its listings group and measures, and its extra cost tables (暂列金额, 计日工 …). */
public class SpecListingExtendBuilderManager {

	public static void BuildProjectExtend(SpecListing specListing) {
		if (specListing == null) {
			return;
		}
		if (specListing.getChildrenByClass(GrpListing.class).isEmpty()) {
			specListing.insert(0, new GrpListing());
		}
		if (specListing.getChildrenByClass(StepCost.class).isEmpty()) {
			specListing.add(new StepCost());
		}
		for (CostItem extendCost : specListing.getExtendCosts()) {
			extendCost.setCalced(false);
		}
		specListing.getRGPriceDiffSum();
		specListing.setCalced(false);
	}
}
