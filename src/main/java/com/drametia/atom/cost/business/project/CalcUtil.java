/*
 * Static helpers over the project tree. They collect captions and listings by level, number
 * listings, calculate the items of one level, sum listing results into their owner, count listings
 * and quotas, and work out employer-supplied material quantities. Results go into the owner's
 * ValueSet, its total, or the extend properties under the keys declared here.
 * calcListingsThenCaptions calculates the captions of a level only after every other item of that
 * level.
 */
package com.drametia.atom.cost.business.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.extend.ProjectParam;

/** Helpers for the listing groups of a spec listing: items by level, numbering and result sums. */
public class CalcUtil {

	/**
	 * Value-set keys read by getRGFHJ, getCLFHJ and getJXFHJ.
	 */
	public static final String RGFHJ = "RGFHJ";

	public static final String CLFHJ = "CLFHJ";

	public static final String JXFHJ = "JXFHJ";

	/**
	 * Extend-property key under which regenListingGSno stores each listing's running number within
	 * its unit project.
	 */
	public static final String GSNO = "GSno";

	/**
	 * Extend-property keys written by setCounts for listing and quota counts.
	 */
	public static final String LISTING_CNT = "ListingCnt";

	public static final String QUOTA_CNT = "QuotaCnt";

	/** The result holding the total (合计) of a listings group or the measures: FX.HJ, CS.HJ. */
	public static final String HJ = "HJ";

	/**
	 * The captions and listings of a group: with level 0 every one of them in order, with a higher level only
	 * the captions of that level and the listings directly under them.
	 */
	public static List<CostItem> getItems(CostItem owner, int level) {
		// A null owner gives an empty list.
		List<CostItem> result = new ArrayList<CostItem>();
		if (owner == null) {
			return result;
		}
		collectItems(owner.getChildren(), level, 0, result);
		return result;
	}

	private static void collectItems(List<BaseItem> items, int level, int depth, List<CostItem> result) {
		for (BaseItem item : items) {
			if (item instanceof Caption) {
				Caption caption = (Caption) item;
				// Level 0 or below takes every caption; otherwise only captions whose own level
				// equals level are taken. The recursion still goes under every caption, so deeper
				// captions can match.
				if (level <= 0 || caption.getLevel() == level) {
					result.add(caption);
				}
				collectItems(caption.getChildren(), level, depth + 1, result);
			} else if (item instanceof Listing) {
				// Listings are chosen by nesting depth, not by a level of their own. A listing
				// directly under owner has depth 0 and is never taken for a level above 0, while
				// one under two captions has depth 2 and is taken for level 2. Other item kinds
				// are neither taken nor searched.
				if (level <= 0 || depth == level) {
					result.add((CostItem) item);
				}
			}
		}
	}

	public static double getRGFHJ(ValueSet vs) {
		return ValueSetUtil.getValue(RGFHJ, vs);
	}

	public static double getCLFHJ(ValueSet vs) {
		return ValueSetUtil.getValue(CLFHJ, vs);
	}

	public static double getJXFHJ(ValueSet vs) {
		return ValueSetUtil.getValue(JXFHJ, vs);
	}

	/** Numbers the listings of a group 1, 2, 3 ... in order. */
	public static void genListingSno(CostItem owner) {
		if (owner == null) {
			return;
		}
		int sno = 1;
		// Numbering restarts at 1 on each call and overwrites any earlier numbers, stored as the
		// strings "1", "2" and so on.
		for (Listing listing : owner.getChildrenByClass(Listing.class)) {
			listing.setSno(String.valueOf(sno++));
		}
	}

	/** Numbers the listings of every listing group and measures group of the project. */
	public static void regenListingSno(Project project) {
		for (SpecListing spec : project.getChildrenByClass(SpecListing.class)) {
			for (BaseItem item : spec.getChildren()) {
				// Only GrpListing and StepCost children of each spec listing are numbered, and
				// each one restarts at 1.
				if (item instanceof GrpListing || item instanceof StepCost) {
					genListingSno((CostItem) item);
				}
			}
		}
	}

	static void calcListingsThenCaptions(List<BaseItem> items, IProjectParam projParam) {
		List<CostItem> captions = new ArrayList<CostItem>();
		// Iterates over a copy, so a calc call that changes the items list cannot break the loop
		// with a ConcurrentModificationException.
		for (BaseItem item : new ArrayList<BaseItem>(items)) {
			if (item instanceof Caption) {
				captions.add((CostItem) item);
			} else if (item instanceof CostItem) {
				((CostItem) item).calc(projParam);
			}
		}
		// By the time a caption is calculated, every other cost item of the same level already has
		// been.
		for (CostItem caption : captions) {
			caption.calc(projParam);
		}
	}

	/** Sets the owner's results and total to the sum of every listing under it. */
	static void sumListings(CostItem owner, List<BaseItem> items, IProjectParam projParam) {
		// The owner's own ValueSet is cleared in place, so no results from an earlier sum remain.
		ValueSet vs = owner.getResultValueSet();
		vs.clear();
		double sum = 0;
		for (Listing listing : owner.getChildrenByClass(Listing.class)) {
			// Each listing adds its results into the owner's set, and its total goes into the sum.
			listing.addToSummary(vs, projParam);
			sum += listing.getTotal();
		}
		owner.setTotal(sum);
		// The total is also stored under HJ, so it can be read like any other result.
		vs.setValue(HJ, sum);
	}

	/** The total before audit (送审) of an item: its audit total, or its total when it has no audit data. */
	public static double getAuditTotal(CostItem item) {
		if (item == null) {
			return 0;
		}
		// Audit data of any other type is ignored in favour of the plain total; a null item gives
		// 0.
		if (item.getAudit() instanceof BaseAudit) {
			return ((BaseAudit) item.getAudit()).getAuditTotal();
		}
		return item.getTotal();
	}

	/** Numbers the listings of each unit project 1, 2, 3 ... across its spec listings (kept as the listing's GSno). */
	public static void regenListingGSno(Project project) {
		for (UnitProject unit : project.getChildrenByClass(UnitProject.class)) {
			// The counter restarts for each unit project and runs on across all of its spec
			// listings.
			int gsno = 1;
			for (Listing listing : unit.getChildrenByClass(Listing.class)) {
				// Stored as an Integer extend property, unlike sno, which is a string.
				listing.setExtendProp(GSNO, Integer.valueOf(gsno++));
			}
		}
	}

	/**
	 * Three listings holding 2, 0 and 1 quotas give ListingCnt 3 and QuotaCnt 3.
	 */
	private static void setCounts(CostItem item, List<Listing> listings) {
		int quotas = 0;
		for (Listing listing : listings) {
			quotas += listing.getChildrenByClass(Quota.class).size();
		}
		item.setExtendProp(LISTING_CNT, Integer.valueOf(listings.size()));
		item.setExtendProp(QUOTA_CNT, Integer.valueOf(quotas));
	}

	/** Counts, for each caption among the items, the listings and quotas under it (kept as ListingCnt and QuotaCnt). */
	public static void calcUnitListingNQuotaCnt(CostItem owner, List<CostItem> items) {
		if (items == null) {
			return;
		}
		for (CostItem item : items) {
			if (item instanceof Caption) {
				// Captions are counted over their related listings; other items get no counts.
				setCounts(item, ((Caption) item).getRelatedListing());
			}
		}
		// The owner is counted last, over its own Listing children.
		if (owner != null) {
			setCounts(owner, owner.getChildrenByClass(Listing.class));
		}
	}

	/** Counts the listings and quotas of a group (kept as ListingCnt and QuotaCnt). */
	public static void calcSpecListingNQuotaCnt(CostItem owner) {
		if (owner != null) {
			setCounts(owner, owner.getChildrenByClass(Listing.class));
		}
	}

	/** The quantity of an employer-supplied material used in the item of that id, its waste added unless left out. */
	public static double getJGMateQty(Material material, long id) {
		double qty = material.getSumQty(id);
		// The waste rate is a percent: a quantity of 10 with a rate of 2 gives 10.2.
		return material.isNotCalcJGWaste() ? qty : qty * (1 + material.getJgWasteRate() / 100);
	}

	/**
	 * The same, counting the material inside semi-finished mixes only when they are summed by content
	 * (bcpSumByContent), rounded to the material quantity precision.
	 */
	public static double getJGMateQty(Material material, ProjectParam param, boolean contentJGQty, long id) {
		// With contentJGQty false, the quantity is getQty plus getJXQty instead of getSumQty.
		double qty = contentJGQty ? material.getSumQty(id) : material.getQty(id) + material.getJXQty(id);
		if (!material.isNotCalcJGWaste()) {
			qty = qty * (1 + material.getJgWasteRate() / 100);
		}
		// Uses the "Material.Qty" precision of the parameters, or 4 without parameters; a negative
		// precision is treated as 0.
		int dec = param == null ? 4 : param.getPrecision("Material.Qty");
		// Going through String.valueOf gives the shortest decimal form of the double rather than
		// its exact binary value, which could push half-up rounding the wrong way; 1.23445 at 4
		// places becomes 1.2345.
		return new BigDecimal(String.valueOf(qty)).setScale(Math.max(dec, 0), BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	public static double getJGMateQty(Material material, ProjectParam param, boolean contentJGQty, Long id) {
		// A null id is read as 0.
		return getJGMateQty(material, param, contentJGQty, id == null ? 0L : id.longValue());
	}
}
