/*
 * Prices a quota under a listing from its contents and keeps what is needed to adjust it. summary
 * sums each content's price per unit into price values by cost kind, takes the price from the cost
 * table or from that sum (and leaves an agreed price alone), and multiplies by the quantity.
 * Before any adjustment a memento saves the original contents. doAdjust first puts the contents
 * back to that state and only then applies the adjustment list and the coefficients, so
 * adjustments never stack across runs. The quantity comes from the formula through
 * updateQtyByFormula, and each change is passed on to the contents.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.QtyPriceAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.exception.BusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A quota (定额) under a listing: its contents give a price per unit (by cost kind into the price
 * values, through the quota's cost table when it has one); price times quantity gives its total.
 */
public class Quota extends QtyCostItem {

	public static final String YCPLXTAZF = "一次排污系统安装费";

	public static final String YCPLXTRCSYF = "一次排污系统日常使用费";

	public static final String YDSPWJSYF = "移动式排污监测使用费";

	public BGJType bgjType = BGJType.BGJ_NONE;

	private double price;

	private CalcType calcType = CalcType.TOTAL_PRICE;

	/**
	 * The original contents saved before adjusting; null until backupMemento runs, and kept until
	 * clearMemoto.
	 */
	private QuotaMemento quotaMemoto;

	/**
	 * Price per unit by cost kind, filled in summary and looked up first by getValueByName.
	 */
	private ValueSet priceValueSet = new ValueSet();

	private String quotaDef;

	private double qty;

	private CostTab costTab;

	/**
	 * Cleared by setCostTab; isTemplateTab is also true while there is no table.
	 */
	private boolean templateTab;

	private QuotaAdjustList quotaAdjustList;

	private QuotaCoefAdjust quotaCoefAdjust;

	private String fallEffectOptions;

	private FallEffectList fallEffectList;

	private FallEffectLink fallEffectLink;

	private List<Quota> refQuotas;

	private boolean autoSum = true;

	private String workCode;

	private double rgCoef = 1d;

	private String HNTTZF;

	private String fallEffectDiplay;

	private String QFLB;

	private String DXXS;

	private String dispCode;

	private String tag;

	private List<String> features = new ArrayList<String>();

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

	public QuotaMemento getQuotaMemoto() {
		return quotaMemoto;
	}

	public void setQuotaMemoto(QuotaMemento quotaMemoto) {
		this.quotaMemoto = quotaMemoto;
	}

	public boolean hasMemento() {
		return quotaMemoto != null;
	}

	public void clearMemoto() {
		quotaMemoto = null;
	}

	public List<ContentMemento> getContentMementoList() {
		// Null while no original is saved.
		return quotaMemoto == null ? null : quotaMemoto.getContentMementoList();
	}

	/** Saves the quota's current contents as its original state, when none is saved yet. */
	public QuotaMemento backupMemento() {
		// Only the first call takes the snapshot; later calls return the same memento even after
		// the contents change, so it stays the original for doAdjust.
		if (quotaMemoto == null) {
			quotaMemoto = new QuotaMemento();
			quotaMemoto.setName(getName());
			for (BaseItem item : getChildren()) {
				if (item instanceof Content) {
					quotaMemoto.addContentMemento(toMemento((Content) item));
				}
			}
		}
		return quotaMemoto;
	}

	private static ContentMemento toMemento(Content content) {
		return QuotaMemento.toMemento(content);
	}

	/** Adds a main-material or equipment content to the saved original state at the given place. */
	public void addZCSBContentToAdjustBackup(int index, Content content) {
		QuotaMemento memento = backupMemento();
		List<ContentMemento> list = memento.getContentMementoList();
		// A content that is already a child when the memento is first made here is in the snapshot
		// already, and this check returns before adding it twice.
		if (memento.getContentMemento(content.getCode()) != null) {
			return;
		}
		// The index is clamped to the list: -1 gives 0, and 10 in a list of three gives 3.
		list.add(Math.max(0, Math.min(index, list.size())), toMemento(content));
	}

	public ValueSet getPriceValueSet() {
		if (priceValueSet == null) {
			priceValueSet = new ValueSet();
		}
		return priceValueSet;
	}

	public String getQuotaDef() {
		return quotaDef;
	}

	public void setQuotaDef(String quotaDef) {
		this.quotaDef = quotaDef;
	}

	/** A quota taken from a quota library (it names the library it comes from). */
	public boolean isSysQuota() {
		return quotaDef != null && quotaDef.length() > 0 && !isEnterpriseData();
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

	/** Sets the name; a name changed by the user is also kept as the modified name of the saved original. */
	public void setName(String name, boolean byUser) {
		super.setName(name);
		// Only a change by the user is kept as the modified name, and only once a memento exists;
		// getDisplayName then shows it instead of the name.
		if (byUser && quotaMemoto != null) {
			quotaMemoto.setModifyName(name);
		}
	}

	public List<String> getFeatures() {
		return features;
	}

	/** Sets the features of the quota; with rename they also replace the name after its first line. */
	public void setFeatures(List<String> features, boolean rename) {
		this.features = features == null ? new ArrayList<String>() : features;
		if (rename) {
			String name = getName() == null ? "" : getName();
			int pos = name.indexOf('\n');
			// Example: the name "Concrete\nold" with features "C30" and "pump" becomes
			// "Concrete\nC30\npump"; null features give an empty list, and only the first line of
			// the name is kept.
			StringBuilder sb = new StringBuilder(pos < 0 ? name : name.substring(0, pos));
			for (String feature : this.features) {
				sb.append('\n').append(feature);
			}
			// super.setName leaves the memento's modified name alone, so getDisplayName can still
			// show an earlier name set by the user.
			super.setName(sb.toString());
		}
	}

	public String getDisplayName() {
		if (quotaMemoto != null && quotaMemoto.getModifyName() != null) {
			return quotaMemoto.getModifyName();
		}
		return getName();
	}

	public String getTagName() {
		return getDisplayName();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getDispCode() {
		// An explicit display code wins; otherwise code "A1-1" with adjustment number 2 shows as
		// "A1-1换2".
		if (dispCode != null && dispCode.length() > 0) {
			return dispCode;
		}
		String code = getCode() == null ? "" : getCode();
		if (quotaAdjustList != null && quotaAdjustList.hasAdjusts()) {
			return code + getAdjustNoString();
		}
		return code;
	}

	public void setDispCode(String dispCode) {
		this.dispCode = dispCode;
	}

	public void setSno(int sno) {
		setSno(String.valueOf(sno));
	}

	public void setQty(String expr) {
		setQtyExpr(expr);
	}

	public double getQty() {
		return qty;
	}

	/** The quantity to the project's quantity precision, without trailing zeros. */
	public String getFormatQty() {
		return format(qty);
	}

	public void updateQtyByFormula(double value) {
		double old = qty;
		qty = roundQty(value);
		// The contents are only counted again when the rounded quantity actually changes.
		if (old != qty) {
			recalcContentQty();
		}
	}

	/** Without a formula line the contents' quantities are worked out again. */
	@Override
	public void recalcQty() {
		// With no formula line the quantity stays as it is, and only the contents are counted
		// again from it.
		if (getFormula().getQtyExpressionList().isEmpty()) {
			recalcContentQty();
			return;
		}
		super.recalcQty();
	}

	private void recalcContentQty() {
		for (BaseItem item : getChildren()) {
			if (item instanceof Content) {
				((Content) item).recalcAllQty();
			}
		}
	}

	/** The quantity per unit of the listing the quota belongs to. */
	public double getUnitQty() {
		IBaseItem owner = getOwner();
		if (owner instanceof Listing) {
			double listingQty = ((Listing) owner).getQty();
			if (listingQty != 0) {
				// Example: quota quantity 5 under a listing of quantity 2 gives 2.5 per unit; with
				// a listing quantity of 0 or another owner, the plain quantity is returned.
				return FuncMath.roundFloatTo(qty / listingQty, 6);
			}
		}
		return qty;
	}

	/** A name the quota's expressions can use: its price values first, then QTY, PRICE, the listing quantity QDL, then its results. */
	@Override
	public Double getValueByName(String name) {
		// Price values are looked up first, so a price value with one of the names below would
		// hide it.
		Double value = getPriceValueSet().getValue(name);
		if (value != null) {
			return value;
		}
		if ("QTY".equalsIgnoreCase(name)) {
			return Double.valueOf(qty);
		}
		if ("PRICE".equalsIgnoreCase(name)) {
			return Double.valueOf(price);
		}
		// QDL is known only under a listing; elsewhere the name falls through to the parent.
		if ("QDL".equalsIgnoreCase(name) && getOwner() instanceof Listing) {
			return Double.valueOf(((Listing) getOwner()).getQty());
		}
		return super.getValueByName(name);
	}

	public CostTab getCostTab() {
		return costTab;
	}

	public void setCostTab(CostTab costTab) {
		this.costTab = costTab;
		// A table set here is the quota's own, so the template mark is cleared and the table gets
		// this quota as its owner.
		this.templateTab = false;
		if (costTab != null) {
			costTab.setOwner(this);
		}
	}

	/** Whether the quota prices by the template table: it was marked so, or has no cost table of its own. */
	public boolean isTemplateTab() {
		return templateTab || costTab == null;
	}

	public void setTemplateTab(boolean templateTab) {
		this.templateTab = templateTab;
	}

	public double getRateByName(String name) {
		// Without a table, or without an item of that name, the rate and base value are 0 and the
		// expression is null.
		CalcCostItem item = costTab == null ? null : costTab.getItemByName(name);
		return item == null ? 0 : item.getRate();
	}

	public double getBaseValueByName(String name) {
		CalcCostItem item = costTab == null ? null : costTab.getItemByName(name);
		return item == null ? 0 : item.getBaseValue();
	}

	public String getBaseExpByName(String name) {
		CalcCostItem item = costTab == null ? null : costTab.getItemByName(name);
		return item == null ? null : item.getBaseExpression();
	}

	public QuotaAdjustList getQuotaAdjustList() {
		if (quotaAdjustList == null) {
			quotaAdjustList = new QuotaAdjustList();
		}
		return quotaAdjustList;
	}

	public void setQuotaAdjustList(QuotaAdjustList quotaAdjustList) {
		this.quotaAdjustList = quotaAdjustList;
	}

	public boolean hasAdjusts() {
		return quotaAdjustList != null && quotaAdjustList.hasAdjusts();
	}

	public boolean adjustVisible() {
		return hasAdjusts();
	}

	/** The mark after an adjusted quota's code: 换 and its adjustment number. */
	public String getAdjustNoString() {
		if (!hasAdjusts()) {
			return "";
		}
		int no = quotaAdjustList.getAdjustNo();
		// An adjustment number of 0 or less shows just 换.
		return no > 0 ? "换" + no : "换";
	}

	public List<String> getDisplayAdjExprList() {
		List<String> result = new ArrayList<String>();
		if (quotaAdjustList == null) {
			return result;
		}
		for (QuotaAdjust adjust : quotaAdjustList.getAdjList()) {
			result.add(adjust.getDisplayName());
		}
		return result;
	}

	public QuotaCoefAdjust getQuotaCoefAdjust() {
		return quotaCoefAdjust;
	}

	public void setQuotaCoefAdjust(QuotaCoefAdjust quotaCoefAdjust) {
		this.quotaCoefAdjust = quotaCoefAdjust;
	}

	public double getRgCoef() {
		return rgCoef;
	}

	public void setRgCoef(double rgCoef) {
		this.rgCoef = rgCoef;
	}

	/**
	 * Applies the adjustments again from the saved original: contents go back to their original
	 * quantities (added ones are removed), then every adjustment and the coefficients by cost kind
	 * apply. An adjustment that cannot be applied stops with a BusinessException.
	 */
	public void doAdjust() throws BusinessException {
		QuotaMemento memento = backupMemento();
		// Iterates over a copy because delete changes the children list.
		for (BaseItem item : new ArrayList<BaseItem>(getChildren())) {
			if (!(item instanceof Content)) {
				continue;
			}
			Content content = (Content) item;
			ContentMemento cm = findMemento(memento, content);
			// Contents missing from the saved original are zeroed and removed; the adjustments
			// below may add them again.
			if (cm == null) {
				content.setAllQty(0);
				delete(content);
				continue;
			}
			// The coefficient is reset without recalculating, so a coefficient from an earlier run
			// does not multiply into this one.
			content.setAdjustCoefNoCalc(1d);
			content.setCalcPercent(cm.isCalcPercent());
			content.setBaseQty(cm.getQty());
		}
		if (quotaAdjustList != null) {
			for (QuotaAdjust adjust : quotaAdjustList.getAdjList()) {
				// Adjustments run in list order, each on the contents as the earlier ones left
				// them; one that fails throws, and the later ones are not applied.
				adjust.apply(this);
			}
		}
		for (BaseItem item : getChildren()) {
			if (!(item instanceof Content)) {
				continue;
			}
			Content content = (Content) item;
			double coef = 1d;
			String rcj = content.getRCJType();
			if (quotaCoefAdjust != null && rcj != null) {
				coef *= quotaCoefAdjust.getCoef(rcj);
			}
			if (rcj != null && rcj.startsWith("R")) {
				// Example: a content whose type starts with "R", with a kind coefficient of 1.1
				// and rgCoef 1.2, gets 1.32, which multiplies the coefficient the adjustments gave
				// it.
				coef *= rgCoef;
			}
			// A coefficient of 1 changes nothing, so the set is skipped.
			if (coef != 1d) {
				content.setAdjustCoef(content.getAdjustCoef() * coef);
			}
		}
	}

	private static ContentMemento findMemento(QuotaMemento memento, Content content) {
		for (ContentMemento cm : memento.getContentMementoList()) {
			String code = cm.getCode();
			// A memento without a code never matches; sub-codes compare with null counted as "".
			if (code != null && code.equals(content.getCode())) {
				String sub = cm.getSubCode() == null ? "" : cm.getSubCode();
				String csub = content.getSubCode() == null ? "" : content.getSubCode();
				if (sub.equals(csub)) {
					return cm;
				}
			}
		}
		return null;
	}

	/** The contents whose material is of one of the given types ("Z,SB"). */
	public List<Content> getMataByRCJ(String rcjTypes) {
		// Types are split on commas without trimming, so "Z, SB" does not match SB; a null list
		// gives no contents.
		List<String> types = Arrays.asList(rcjTypes == null ? new String[0] : rcjTypes.split(","));
		List<Content> result = new ArrayList<Content>();
		for (BaseItem item : getChildren()) {
			if (item instanceof Content && types.contains(((Content) item).getRCJType())) {
				result.add((Content) item);
			}
		}
		return result;
	}

	public String getFallEffectOptions() {
		return fallEffectOptions;
	}

	public void setFallEffectOptions(String fallEffectOptions) {
		this.fallEffectOptions = fallEffectOptions;
	}

	public FallEffectList getFallEffectList() {
		return fallEffectList;
	}

	public void setFallEffectList(FallEffectList fallEffectList) {
		this.fallEffectList = fallEffectList;
	}

	public FallEffectLink getFallEffectLink() {
		return fallEffectLink;
	}

	public void setFallEffectLink(FallEffectLink fallEffectLink) {
		this.fallEffectLink = fallEffectLink;
	}

	public List<Quota> getRefQuotas() {
		if (refQuotas == null) {
			refQuotas = new ArrayList<Quota>();
		}
		return refQuotas;
	}

	/** Links a quota generated by this quota's fall effect to this quota. */
	public void linkRefQuota(Quota refQuota) {
		// A quota is listed only once, but its link is made anew on each call.
		if (!getRefQuotas().contains(refQuota)) {
			refQuotas.add(refQuota);
		}
		refQuota.setFallEffectLink(new FallEffectLink(this, refQuota));
	}

	public boolean isAutoSum() {
		return autoSum;
	}

	public void setAutoSum(boolean autoSum) {
		this.autoSum = autoSum;
	}

	public String getWorkCode() {
		return workCode;
	}

	public void setWorkCode(String workCode) {
		this.workCode = workCode;
	}

	public String getHNTTZF() {
		return HNTTZF;
	}

	public void setHNTTZF(String hNTTZF) {
		HNTTZF = hNTTZF;
	}

	public String getFallEffectDiplay() {
		return fallEffectDiplay;
	}

	public void setFallEffectDiplay(String fallEffectDiplay) {
		this.fallEffectDiplay = fallEffectDiplay;
	}

	public String getQFLB() {
		return QFLB;
	}

	public void setQFLB(String qFLB) {
		QFLB = qFLB;
	}

	public String getDXXS() {
		return DXXS;
	}

	public void setDXXS(String dXXS) {
		DXXS = dXXS;
	}

	public BGJType getBgjType() {
		return bgjType;
	}

	public void setBgjType(BGJType bgjType) {
		this.bgjType = bgjType;
	}

	public QuotaAudit getQuotaAudit() {
		// Null when there is no audit or the audit is of another kind.
		return getAudit() instanceof QuotaAudit ? (QuotaAudit) getAudit() : null;
	}

	@Override
	protected QtyPriceAudit getQtyPriceAudit() {
		return getQuotaAudit();
	}

	/**
	 * Sums the contents' prices per unit into the price values by cost kind; unless its price is
	 * agreed (议价) the quota takes its price from its cost table, or else from the sum. The total is the price
	 * times the quantity, and the results are the price values times the quantity.
	 */
	@Override
	protected void summary(IProjectParam projParam) {
		ValueSet pvs = getPriceValueSet();
		// Cleared first, so values from the previous summary do not add up.
		pvs.clear();
		double sum = 0;
		for (BaseItem item : getChildren()) {
			if (item instanceof Content) {
				Content content = (Content) item;
				double unitTotal = content.getUnitTotal();
				// Example: contents with per-unit totals of 10 and 20 in two cost kinds give those
				// two price values and a sum of 30.
				pvs.add(Content.getValueName(content.getRCJType()), unitTotal);
				sum += unitTotal;
			}
		}
		int priceDec = getDec(projParam, "Price");
		// An agreed price (CONSULTED_PRICE) keeps the price as it was set; only the other calc
		// types work it out here.
		if (calcType != CalcType.CONSULTED_PRICE) {
			if (costTab != null) {
				costTab.calc(this, projParam);
				// The cost table's results join the contents' price values, so they too are
				// multiplied by the quantity below.
				costTab.getResultValueSet().addTo(pvs);
				price = costTab.getTotal();
			} else {
				price = sum;
			}
			price = FuncMath.roundFloatTo(price, priceDec);
		}
		int totalDec = getDec(projParam, "Total");
		// Example: price 30 and quantity 2 give a total of 60, rounded to the "Total" precision
		// (two decimals without project parameters).
		setTotal(FuncMath.roundFloatTo(price * qty, totalDec));
		ValueSet vs = getResultValueSet();
		vs.clear();
		pvs.addTo(qty, vs, totalDec);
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
}
