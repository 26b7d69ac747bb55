package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;

/** The measures of a spec listing (措施项目, code CS): measure listings plus a cost table of rate-based measures. */
public class StepCost extends CalcCostItem {

	public static final String CODE = "CS";

	public static final String LISTING_TOTAL = "CSQDHJ";

	private CostTab costTab;

	/** The measure listings' total as a strict bid-XML import sets it; getStepCostListingTotal sums the listings. */
	private transient double stepCostListingTotal;

	public StepCost() {
		setCode(CODE);
		setName("措施项目");
	}

	public CostTab getCostTab() {
		return costTab;
	}

	public void setCostTab(CostTab costTab) {
		this.costTab = costTab;
		if (costTab != null) {
			costTab.setOwner(this);
		}
	}

	/** The captions directly in the measures. */
	public List<Caption> getCaptions() {
		List<Caption> result = new ArrayList<Caption>();
		for (BaseItem item : getChildren()) {
			if (item instanceof Caption) {
				result.add((Caption) item);
			}
		}
		return result;
	}

	/** The total of the measure listings (单价措施). */
	public double getStepCostListingTotal() {
		double total = 0;
		for (Listing listing : getChildrenByClass(Listing.class)) {
			total += listing.getTotal();
		}
		return total;
	}

	/** 措施清单合计 (CSQDHJ) is the measure listings' total, also where they were read in (a TB file to print) rather than calculated. */
	@Override
	public Double getValueByName(String name) {
		Double value = super.getValueByName(name);
		return value == null && LISTING_TOTAL.equals(name) ? Double.valueOf(getStepCostListingTotal()) : value;
	}

	@Override
	protected void calcChildren(IProjectParam projParam) {
		CalcUtil.calcListingsThenCaptions(getChildren(), projParam);
	}

	/** The listings' results, then the cost table calculated over them; the total is both together. */
	@Override
	protected void summary(IProjectParam projParam) {
		CalcUtil.sumListings(this, getChildren(), projParam);
		double listingTotal = getTotal();
		getResultValueSet().setValue(LISTING_TOTAL, listingTotal);
		double tabTotal = 0;
		if (costTab != null) {
			costTab.calc(this, projParam);
			tabTotal = costTab.getTotal();
		}
		setTotal(listingTotal + tabTotal);
		getResultValueSet().setValue(CalcUtil.HJ, getTotal());
	}

	/** The total before audit of the measure listings. */
	public double getStepCostListingAuditTotal() {
		double total = 0;
		for (Listing listing : getChildrenByClass(Listing.class)) {
			total += CalcUtil.getAuditTotal(listing);
		}
		return total;
	}

	public double getStepCostListingAuditTotalDiff() {
		return getStepCostListingTotal() - getStepCostListingAuditTotal();
	}

	/** The total before audit of the measures: the listings' and the cost table's. */
	public double getStepCostAuditTotal() {
		return getStepCostListingAuditTotal() + (costTab == null ? 0 : CalcUtil.getAuditTotal(costTab));
	}

	public double getStepCostAuditTotalDiff() {
		return getTotal() - getStepCostAuditTotal();
	}
}
