/*
 * Builds a spec listing's total from three layers in order. First comes the parent summary over
 * its children. Then come the four extra cost tables, each created on first use with a fixed code
 * and name and owned by this listing. Last come the listing's own cost tables. Lookup by code
 * reaches both the cost table list and the extra tables, which is how name lookups find ZLJE, JRG,
 * ZCBFWF and ZYGCZGJ. Cloning copies the extra tables and gives them the copy as owner, so a copy
 * does not share them with the original.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.extend.ContractorCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.InterimCost;
import com.drametia.atom.cost.business.project.extend.ZYGCZGCost;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

/**
 * A spec listing (分部/专业工程): its listings group (FX) and measures (CS), the extra cost tables
 * (暂列金额, 计日工, 总承包服务费, 专业工程暂估价) and the cost tables that turn them into its total.
 */
public class SpecListing extends FeeProjectPart implements ISurvey, IFeeHolder, ICostTabPrecisionCtrl {

	/**
	 * These codes are the keys under which the extra tables' totals enter the results, and under
	 * which lookups and the unit-level summed tables find those tables.
	 */
	public static final String CONTRACTOR_CODE = "ZCBFWF";

	public static final String INTERIM_CODE = "ZLJE";

	public static final String ZYGCZG_CODE = "ZYGCZGJ";

	public static final String DAYWORK_CODE = "JRG";

	private ContractorCost contractorCost;

	private InterimCost interimCost;

	private ZYGCZGCost zygczgCost;

	private DayWorkCost dayWorkCost;

	public CostTab getCostTabByName(String name) {
		// Matches on the table name, not its code; the first match in list order wins.
		if (name == null) {
			return null;
		}
		for (CostTab tab : getCostTabList()) {
			if (name.equals(tab.getName())) {
				return tab;
			}
		}
		return null;
	}

	public FBJCostTab getFbjCostTab() {
		// Only the first FBJCostTab in the list is returned; the result is null when there is
		// none.
		for (CostTab tab : getCostTabList()) {
			if (tab instanceof FBJCostTab) {
				return (FBJCostTab) tab;
			}
		}
		return null;
	}

	public ContractorCost getContractorCost() {
		// Created lazily, so this getter never returns null; the three getters below work the same
		// way.
		if (contractorCost == null) {
			contractorCost = initExtendCost(new ContractorCost(), CONTRACTOR_CODE, "总承包服务费");
		}
		return contractorCost;
	}

	public InterimCost getInterimCost() {
		if (interimCost == null) {
			interimCost = initExtendCost(new InterimCost(), INTERIM_CODE, "暂列金额");
		}
		return interimCost;
	}

	public ZYGCZGCost getZYGCZGCost() {
		if (zygczgCost == null) {
			zygczgCost = initExtendCost(new ZYGCZGCost(), ZYGCZG_CODE, "专业工程暂估价");
		}
		return zygczgCost;
	}

	public DayWorkCost getDayWorkCost() {
		if (dayWorkCost == null) {
			dayWorkCost = initExtendCost(new DayWorkCost(), DAYWORK_CODE, "计日工");
		}
		return dayWorkCost;
	}

	/**
	 * Sets code, name and this listing as owner in one place, so every extra table is wired the
	 * same way.
	 */
	private <T extends CostTab> T initExtendCost(T cost, String code, String name) {
		cost.setCode(code);
		cost.setName(name);
		cost.setOwner(this);
		return cost;
	}

	/** The extra cost tables: 暂列金额, 计日工, 总承包服务费 and 专业工程暂估价. */
	public List<CostItem> getExtendCosts() {
		// Calling this creates any extra table not yet made, so afterwards all four fields are
		// set; the list order is the order in which summary calculates them.
		List<CostItem> result = new ArrayList<CostItem>();
		result.add(getInterimCost());
		result.add(getDayWorkCost());
		result.add(getContractorCost());
		result.add(getZYGCZGCost());
		return result;
	}

	/** A cost table of that code, else the extra cost table of that code. */
	@Override
	public CostTab getCostTabByCode(String code) {
		CostTab tab = super.getCostTabByCode(code);
		// A table in the list wins over an extra table of the same code; a null code stops here
		// and returns null.
		if (tab != null || code == null) {
			return tab;
		}
		for (CostItem ext : getExtendCosts()) {
			if (code.equals(ext.getCode())) {
				// The cast holds because every extra table is made through initExtendCost, which
				// accepts only CostTab types.
				return (CostTab) ext;
			}
		}
		return null;
	}

	/** An extra cost table or a cost table of that code (a child of that code, FX, CS ..., comes first). */
	@Override
	protected IScript getOwnObjectByName(String name) {
		// Here an extra table wins over a listed table of the same code, the reverse of
		// getCostTabByCode.
		for (CostItem ext : getExtendCosts()) {
			if (name != null && name.equals(ext.getCode())) {
				return ext;
			}
		}
		return getCostTabByCode(name);
	}

	public boolean hasOwnCondSet() {
		return getCondSet() != null;
	}

	public boolean hasRateRules() {
		return getRateRules() != null && !getRateRules().isEmpty();
	}

	public boolean hasOwnRuleList() {
		return hasRateRules();
	}

	public boolean hasOwnRateTab() {
		return getRateTable() != null && !getRateTable().isEmpty();
	}

	public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		if (projParam == null) {
			// Without project parameters, the inherited default precision is used.
			return DEFAULT_TOTAL_DEC;
		}
		return projParam.getPrecision(this, "Total");
	}

	public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		if (projParam == null) {
			return DEFAULT_TOTAL_DEC;
		}
		// The key uses the runtime class name, e.g. "SpecListing.Total"; a subclass gets its own
		// key.
		return projParam.getAuditPrecision(getClass().getSimpleName() + ".Total");
	}

	/** A copy without listings; its cost tables and extra costs are copied. */
	public SpecListing cloneWithoutChildren() {
		try {
			SpecListing copy = (SpecListing) clone();
			// clear runs on the copy only; the original keeps its listings.
			copy.clear();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SpecListing copy = (SpecListing) super.clone();
		// Extra tables never created stay null in the copy and are created for it on first use.
		// Created ones are cloned and given the copy as owner, so they calculate against it.
		copy.contractorCost = contractorCost == null ? null : copyExt(contractorCost, copy);
		copy.interimCost = interimCost == null ? null : copyExt(interimCost, copy);
		copy.zygczgCost = zygczgCost == null ? null : copyExt(zygczgCost, copy);
		copy.dayWorkCost = dayWorkCost == null ? null : copyExt(dayWorkCost, copy);
		return copy;
	}

	@SuppressWarnings("unchecked")
	private static <T extends CostTab> T copyExt(T cost, SpecListing owner) throws CloneNotSupportedException {
		T copy = (T) cost.clone();
		copy.setOwner(owner);
		return copy;
	}

	/**
	 * The listings group and measures first, then the extra cost tables and the cost tables in order, each
	 * over the values before it; the total is that of the last cost table, or the children's sum without any.
	 */
	@Override
	protected void summary(IProjectParam projParam) {
		super.summary(projParam);
		// The extra tables calculate after super.summary, so the listings group and measures
		// results are already in place. Each total is stored under its code before calcCostTabs
		// runs, so those totals are among the results when the cost tables are calculated.
		for (CostItem ext : getExtendCosts()) {
			((CostTab) ext).calc(this, projParam);
			getResultValueSet().setValue(ext.getCode(), ext.getTotal());
		}
		calcCostTabs(getCostTabList(), projParam);
	}
}
