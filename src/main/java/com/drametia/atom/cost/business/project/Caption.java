/*
 * Groups cost items under captions and sums them. A caption's items are its own children plus,
 * through followingItems, the siblings after it in its owner's list, up to a caption of the same
 * or a higher (numerically smaller or equal) level. getDirectChildren, getRelatedChildren and the
 * listing and quota lists all draw on these two sources, and summary adds up the listings that
 * getRelatedListing yields. The level field therefore decides both the nesting and where a flat
 * run of items ends.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;

/**
 * A heading (分部标题) among the listings of a group. Its items are its own children and, in a flat
 * group, the items after it up to the next caption of the same or a higher level.
 */
public class Caption extends CalcCostItem implements IBaseItemLevelProvider {

	/**
	 * Depth of the caption, where a lower number is a higher level. followingItems stops at the
	 * first later caption whose level is less than or equal to this one.
	 */
	private int level;

	private double qty;

	private String qtyExpr;

	private String calcUnit;

	private String sNo;

	private String captionRemark;

	private GCTZ gctz;

	private String zbTempName;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public String getQtyExpr() {
		return qtyExpr;
	}

	public void setQtyExpr(String qtyExpr) {
		this.qtyExpr = qtyExpr;
	}

	public String getCalcUnit() {
		return calcUnit;
	}

	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
	}

	public String getsNo() {
		return sNo;
	}

	public void setsNo(String sNo) {
		this.sNo = sNo;
	}

	public String getCaptionRemark() {
		// Falls back to the inherited remark only when no caption remark was set. An empty string
		// is kept as it is.
		return captionRemark != null ? captionRemark : getRemark();
	}

	public void setCaptionRemark(String captionRemark) {
		this.captionRemark = captionRemark;
	}

	public GCTZ getGctz() {
		return gctz;
	}

	public void setGctz(GCTZ gctz) {
		this.gctz = gctz;
	}

	public String getZbTempName() {
		return zbTempName;
	}

	public void setZbTempName(String zbTempName) {
		this.zbTempName = zbTempName;
	}

	/** A caption of the listings group (分部分项). */
	public boolean isFBFX() {
		// True when getOwnerByClass finds a GrpListing owner. isCSFX does the same for StepCost,
		// and a caption may satisfy neither.
		return getOwnerByClass(GrpListing.class) != null;
	}

	/** A caption of the measures (措施项目). */
	public boolean isCSFX() {
		return getOwnerByClass(StepCost.class) != null;
	}

	/** The name indented by two spaces a level. */
	public String getFullTagNameInIndent() {
		// Level 2 with name "A" gives "    A". A level of zero or below gives no indent, and a
		// null name gives only the spaces.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
		sb.append(getName() == null ? "" : getName());
		return sb.toString();
	}

	/** The items that follow this caption in its owner's list, up to the next caption of this level or higher. */
	private List<BaseItem> followingItems() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		IBaseItem owner = getOwner();
		// Without a BaseItem owner there is no sibling list, so the caption has no following
		// items.
		if (!(owner instanceof BaseItem)) {
			return result;
		}
		List<BaseItem> siblings = ((BaseItem) owner).getChildren();
		int index = siblings.indexOf(this);
		if (index < 0) {
			return result;
		}
		for (int i = index + 1; i < siblings.size(); i++) {
			BaseItem item = siblings.get(i);
			// Example: the siblings are C1(level 1), L1, C2(level 2), L2, C3(level 1), L3. For C1
			// the loop collects L1, C2 and L2 and stops at C3.
			if (item instanceof Caption && ((Caption) item).getLevel() <= level) {
				break;
			}
			result.add(item);
		}
		return result;
	}

	/** The listings and captions one level under this caption. */
	public List<BaseItem> getDirectChildren() {
		List<BaseItem> result = new ArrayList<BaseItem>(getChildren());
		boolean underSubCaption = false;
		for (BaseItem item : followingItems()) {
			if (item instanceof Caption) {
				// Only captions exactly one level down count as direct. With siblings C1(1), L1,
				// C2(2), L2, C1 gets L1 and C2, while L2 belongs to C2. A caption two levels down
				// is not added, yet it still ends the run of direct listings.
				if (((Caption) item).getLevel() == level + 1) {
					result.add(item);
				}
				underSubCaption = true;
			} else if (!underSubCaption) {
				result.add(item);
			}
		}
		return result;
	}

	/** Every caption and listing under this caption, in order (quotas excluded). */
	public List<BaseItem> getRelatedChildren() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		collect(getChildren(), result);
		// Following items are added whatever their type. Own and nested children go through
		// collect, which keeps only captions and listings.
		for (BaseItem item : followingItems()) {
			result.add(item);
			if (item instanceof Caption) {
				collect(item.getChildren(), result);
			}
		}
		return result;
	}

	private static void collect(List<BaseItem> items, List<BaseItem> result) {
		for (BaseItem item : items) {
			if (item instanceof Caption) {
				result.add(item);
				collect(item.getChildren(), result);
			} else if (item instanceof Listing) {
				result.add(item);
			}
		}
	}

	public int getRelatedChildrenSize() {
		return getRelatedChildren().size();
	}

	public List<Listing> getRelatedListing() {
		List<Listing> result = new ArrayList<Listing>();
		for (BaseItem item : getRelatedChildren()) {
			if (item instanceof Listing) {
				result.add((Listing) item);
			}
		}
		return result;
	}

	public List<Quota> getRelatedQuotaChildren() {
		List<Quota> result = new ArrayList<Quota>();
		for (Listing listing : getRelatedListing()) {
			result.addAll(listing.getChildrenByClass(Quota.class));
		}
		return result;
	}

	/** Each listing under this caption followed by its quotas. */
	public List<BaseItem> getRelatedListingNQuota() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (Listing listing : getRelatedListing()) {
			result.add(listing);
			result.addAll(listing.getChildrenByClass(Quota.class));
		}
		return result;
	}

	/** The listings this caption sums. */
	public List<BaseItem> getCalcChildren() {
		return new ArrayList<BaseItem>(getRelatedListing());
	}

	public List<BaseItem> getCalcChildrenByClass(Class<?> clazz) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : getRelatedChildren()) {
			// isInstance also matches subclasses of the given class.
			if (clazz.isInstance(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/** The sum of the listings under this caption. */
	@Override
	protected void summary(IProjectParam projParam) {
		ValueSet vs = getResultValueSet();
		// Cleared first so the value set holds only what this run's listings add to it.
		vs.clear();
		double sum = 0;
		for (Listing listing : getRelatedListing()) {
			listing.addToSummary(vs, projParam);
			// The total is the plain sum of listing totals, kept apart from what addToSummary puts
			// into the value set.
			sum += listing.getTotal();
		}
		setTotal(sum);
	}
}
