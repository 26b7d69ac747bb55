/*
 * Models one bill item and keeps two feature forms in step: plain text lines in features and
 * parsed name/value objects in featureList, converted by setFeatures(list, true) and
 * setFeatureList. The shown code is split into a nine-character code and a sub-code. The listing's
 * own quantity changes through updateQtyByFormula, which makes each child Quota recalculate.
 * summary then derives the unit price from the children's total according to calcType and sets the
 * total to price times quantity, and quotas can read the quantity by name through getValueByName.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QtyPriceAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ReportFilterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A bill-of-quantities item (清单): code with its three-digit sub-code, name, features, unit and
 * quantity. Priced by 合价 its quotas hold the whole quantity and its unit price is their total
 * over its quantity; by 单价 its quotas are for one unit and their total is the unit price (a
 * listing without quotas keeps its entered price); by 议价 the price is entered. The total is the price times the quantity.
 */
public class Listing extends QtyCostItem {

	/**
	 * Number of leading characters setDispCode keeps as the code; anything after them becomes the
	 * sub-code.
	 */
	public static final int CODE_LENGTH = 9;

	public static final String FEATURE_SEPARATOR = "\n";

	private double price;

	/**
	 * Default pricing way; summary also treats a null calcType as TOTAL_PRICE.
	 */
	private CalcType calcType = CalcType.TOTAL_PRICE;

	private List<String> features = new ArrayList<String>();

	/**
	 * Parsed feature lines, null until setFeatureList or setFeatures with rebuild assigns them.
	 * setFeatures(list) alone leaves this as it was, so the two forms can differ.
	 */
	private List<ListingFeature> featureList;

	private boolean featureStandardModel;

	private List<String> workContents = new ArrayList<String>();

	/**
	 * The listing's own quantity, changed only through updateQtyByFormula, which rounds it with
	 * roundQty.
	 */
	private double qty;

	private String sysUnit;

	private String subCode;

	private String listingDef;

	private double ctrlPrice;

	private String zbjslb;

	private String eqID;

	/**
	 * Depth used by getFullTagNameInIndent; level 1 and below get no indent.
	 */
	private int level;

	private double qyPrice;

	/**
	 * Set only by setName(name, byUser); the one-argument setName leaves it unchanged.
	 */
	private boolean nameModified;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public CalcType getCalcType() {
		return calcType;
	}

	public void setCalcType(CalcType calcType) {
		this.calcType = calcType;
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

	/** Sets the name; byUser marks the name as changed by hand. */
	public void setName(String name, boolean byUser) {
		super.setName(name);
		nameModified = byUser;
	}

	public boolean isNameModified() {
		return nameModified;
	}

	public String getTagName() {
		return getName();
	}

	/** The name followed by the features, one per line. */
	public String getFullName() {
		// A null name counts as empty, so a nameless listing with features returns a leading line
		// break followed by the features.
		String name = getName() == null ? "" : getName();
		String feature = getFeature();
		if (feature.length() == 0) {
			return name;
		}
		return name + FEATURE_SEPARATOR + feature;
	}

	public String getFullTagReportName() {
		return getFullName();
	}

	/** The full name indented by the listing's level. */
	public String getFullTagNameInIndent() {
		StringBuilder sb = new StringBuilder();
		// Two spaces for each level above 1: level 3 gives four spaces before the full name.
		for (int i = 1; i < level; i++) {
			sb.append("  ");
		}
		return sb.append(getFullName()).toString();
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		// A null list is replaced with an empty one, so getFeature and the rebuild loop never
		// start from null here.
		this.features = features == null ? new ArrayList<String>() : features;
	}

	/** Sets the features; with rebuild the feature lines (name:value) are made again from them. */
	public void setFeatures(List<String> features, boolean rebuild) {
		setFeatures(features);
		if (rebuild) {
			List<ListingFeature> list = new ArrayList<ListingFeature>();
			for (String text : this.features) {
				ListingFeature feature = new ListingFeature();
				// The ASCII colon is looked for first, and the full-width colon only when there is
				// none. "Thickness:20 mm" gives name "Thickness" and value "20 mm"; text without a
				// colon becomes a name with a null value.
				int pos = text.indexOf(':') >= 0 ? text.indexOf(':') : text.indexOf('：');
				if (pos >= 0) {
					feature.setName(text.substring(0, pos).trim());
					feature.setValue(text.substring(pos + 1).trim());
				} else {
					feature.setName(text.trim());
				}
				list.add(feature);
			}
			featureList = list;
		}
	}

	/** The features joined one per line. */
	public String getFeature() {
		return join(features, FEATURE_SEPARATOR);
	}

	/** The features on one line, separated by ";". */
	public String getSingleLineFeature() {
		return join(features, ";");
	}

	/**
	 * Skips null and empty entries and puts the separator only between kept ones: ["a", "", "b"]
	 * with ";" gives "a;b". A null list gives an empty string.
	 */
	private static String join(List<String> list, String sep) {
		StringBuilder sb = new StringBuilder();
		if (list == null) {
			return "";
		}
		for (String s : list) {
			if (s == null || s.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(s);
		}
		return sb.toString();
	}

	public List<ListingFeature> getFeatureList() {
		return featureList;
	}

	/** Sets the feature lines and the features made from them ("name:value"). */
	public void setFeatureList(List<ListingFeature> featureList) {
		this.featureList = featureList;
		// A null list clears the parsed lines but keeps the text features as they were.
		if (featureList == null) {
			return;
		}
		List<String> list = new ArrayList<String>();
		for (ListingFeature feature : featureList) {
			String name = feature.getName() == null ? "" : feature.getName();
			String value = feature.getValue() == null ? "" : feature.getValue();
			// An empty or null value writes the name alone. A full-width colon read by setFeatures
			// comes back here as an ASCII colon.
			list.add(value.length() == 0 ? name : name + ":" + value);
		}
		this.features = list;
	}

	public boolean isFeatureStandardModel() {
		return featureStandardModel;
	}

	public void setFeatureStandardModel(boolean featureStandardModel) {
		this.featureStandardModel = featureStandardModel;
	}

	public List<String> getWorkContents() {
		return workContents;
	}

	public void setWorkContents(List<String> workContents) {
		this.workContents = workContents == null ? new ArrayList<String>() : workContents;
		// Also pushes the newline-joined text to the inherited work-content property, so the list
		// and that text agree only when set through here.
		setWorkContent(join(this.workContents, FEATURE_SEPARATOR));
	}

	public String getSysUnit() {
		return sysUnit;
	}

	public void setSysUnit(String sysUnit) {
		this.sysUnit = sysUnit;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	/** The code shown: the nine-digit code and the sub-code. */
	@Override
	public String getDispCode() {
		String code = getCode() == null ? "" : getCode();
		// The parts are joined with no separator: code "010101001" and sub-code "001" show as
		// "010101001001", which setDispCode splits back the same way.
		return subCode == null ? code : code + subCode;
	}

	/** Splits a shown code into the nine-digit code and the sub-code after it. */
	public void setDispCode(String dispCode) {
		if (dispCode == null) {
			setCode(null);
			subCode = null;
		} else if (dispCode.length() > CODE_LENGTH) {
			setCode(dispCode.substring(0, CODE_LENGTH));
			subCode = dispCode.substring(CODE_LENGTH);
		} else {
			setCode(dispCode);
			subCode = null;
		}
	}

	/** Gives the sub-code back to the project's sub-code numbering and clears it. */
	public void recyleListingSubCode() {
		IBaseItem root = getRoot();
		// The number goes back to the project's numbering only when the root is a Project and a
		// sub-code exists; the sub-code is cleared in every case.
		if (root instanceof Project && subCode != null) {
			((Project) root).getListingSubCodeCreator().recyleNumber(getCode(), subCode);
		}
		subCode = null;
	}

	public String getDispSNo() {
		return getSno();
	}

	public String getListingDef() {
		return listingDef;
	}

	public void setListingDef(String listingDef) {
		this.listingDef = listingDef;
	}

	public void setMainCtrlItem(Boolean mainCtrlItem) {
		// A null flag counts as false.
		setMainCtrlItem(mainCtrlItem != null && mainCtrlItem.booleanValue());
	}

	public double getCtrlPrice() {
		return ctrlPrice;
	}

	public void setCtrlPrice(double ctrlPrice) {
		this.ctrlPrice = ctrlPrice;
	}

	/** The price as a percentage of the control price (0 without control price). */
	public double getPriceCtrlRate() {
		// A zero control price gives 0 rather than dividing by zero; price 95 against a control
		// price of 100 gives 95.
		if (ctrlPrice == 0) {
			return 0;
		}
		return FuncMath.roundFloatTo(price / ctrlPrice * 100, 2);
	}

	/** The total as a percentage of the control total (0 without control total). */
	public double getTotalCtrlRate() {
		// Same zero guard as getPriceCtrlRate, applied to the inherited control total.
		if (getCtrlTotal() == 0) {
			return 0;
		}
		return FuncMath.roundFloatTo(getTotal() / getCtrlTotal() * 100, 2);
	}

	public String getZbjslb() {
		return zbjslb;
	}

	public void setZbjslb(String zbjslb) {
		this.zbjslb = zbjslb;
	}

	public String getEqID() {
		return eqID;
	}

	public void setEqID(String eqID) {
		this.eqID = eqID;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public double getQYPrice() {
		return qyPrice;
	}

	public void setQYPrice(double qyPrice) {
		this.qyPrice = qyPrice;
	}

	public double getQty() {
		return qty;
	}

	public String getFormatQty() {
		return format(qty);
	}

	public void updateQtyByFormula(double value) {
		// Recalculation runs only when the rounded value differs from the stored one. Only Quota
		// children are told; other children are left alone.
		double old = qty;
		qty = roundQty(value);
		if (old != qty) {
			for (BaseItem item : getChildren()) {
				if (item instanceof Quota) {
					((Quota) item).recalcQty();
				}
			}
		}
	}

	/** A name the listing's quotas can use in their quantity expressions: the listing quantity as QDL. */
	@Override
	public Double getValueByName(String name) {
		// Both "QDL" and "QTY" match, in any letter case; every other name goes to the inherited
		// lookup.
		if ("QDL".equalsIgnoreCase(name) || "QTY".equalsIgnoreCase(name)) {
			return Double.valueOf(qty);
		}
		return super.getValueByName(name);
	}

	public ListingAudit getListingAudit() {
		// Null when no audit is attached or it is another audit type; getAuditQty and
		// getQtyPriceAudit rely on this.
		return getAudit() instanceof ListingAudit ? (ListingAudit) getAudit() : null;
	}

	@Override
	protected QtyPriceAudit getQtyPriceAudit() {
		return getListingAudit();
	}

	/** The audited quantity, or null when the listing is not audited. */
	public Double getAuditQty() {
		ListingAudit audit = getListingAudit();
		return audit == null ? null : Double.valueOf(audit.getAuditQty());
	}

	/** The quotas and other children that reports show. */
	public List<BaseItem> getFilterChildren() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : getChildren()) {
			// Keeps the children's order; ReportFilterUtil alone decides which children are kept.
			if (ReportFilterUtil.isAddItem(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/** A copy of the listing and its quotas, with its own feature and work-content lists. */
	@Override
	public Listing clone() throws CloneNotSupportedException {
		Listing result = (Listing) super.clone();
		// The lists are copied, so edits to the clone's lists don't reach the original, but both
		// share the ListingFeature objects inside featureList.
		result.features = new ArrayList<String>(features);
		result.workContents = new ArrayList<String>(workContents);
		if (featureList != null) {
			result.featureList = new ArrayList<ListingFeature>(featureList);
		}
		return result;
	}

	/** Sums the quotas into the unit price as the pricing way says, then the total is the unit price times the quantity. */
	@Override
	protected void summary(IProjectParam projParam) {
		super.summary(projParam);
		// Read after the inherited summary has run, and used here as the children's total.
		double childTotal = getTotal();
		int priceDec = getDec(projParam, "Price");
		int totalDec = getDec(projParam, "Total");
		// With TOTAL_PRICE, a children's total of 1000 and a quantity of 4 give a price of 250. A
		// zero quantity gives a price of 0 instead of dividing.
		if (calcType == null || calcType == CalcType.TOTAL_PRICE) {
			price = qty == 0 ? 0 : FuncMath.roundFloatTo(childTotal / qty, priceDec);
		} else if (calcType == CalcType.UNIT_PRICE && !getChildrenByClass(Quota.class).isEmpty()) {
			price = FuncMath.roundFloatTo(childTotal, priceDec);
		}
		// Price 250 and quantity 4 give a total of 1000, rounded with totalDec.
		setTotal(FuncMath.roundFloatTo(price * qty, totalDec));
	}

	// The tender-property command (CiteZBPropertyCommand) looks these up on the class itself.

	@Override
	public void setCalcUnit(String calcUnit, boolean recalc) {
		super.setCalcUnit(calcUnit, recalc);
	}

	@Override
	public void setQtyExpr(String expr, boolean notify) {
		super.setQtyExpr(expr, notify);
	}

	@Override
	public void setQtySumRatio(double qtySumRatio) {
		super.setQtySumRatio(qtySumRatio);
	}

	@Override
	public void setMainCtrlItem(boolean mainCtrlItem) {
		super.setMainCtrlItem(mainCtrlItem);
	}

	@Override
	public void recalcQty() {
		super.recalcQty();
	}
}
