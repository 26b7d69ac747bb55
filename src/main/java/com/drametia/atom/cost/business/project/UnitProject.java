/*
 * Holds a unit project's spec listings, its own or inherited price file lists and its cost tables.
 * summary sums the spec listings through the parent class and then runs the unit's cost tables;
 * the last table's total becomes the unit total. Measures totals and audit totals are gathered
 * from the StepCost items. The report methods build a summed table of a given code over the unit
 * and filter its rows by level and zero total.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

/** A unit project (单位工程): its spec listings, fee settings, price files and, when fees are taken per unit, its cost tables. */
public class UnitProject extends FeeProjectPart implements ISurvey, IFeeHolder, IPriceFileSettingSupport {

	/**
	 * Name of the condition that is read when no category was set directly.
	 */
	public static final String UNIT_TYPE_COND = "单位工程类别";

	/**
	 * Result code from which the unit's AQWMSGF value is read.
	 */
	public static final String AQWMSGF = "AQWMSGF";

	private String unitProjectType;

	private List<String> monList;

	private List<String> jxtbList;

	private CostTab componentCostTab;

	/** The unit project category (单位工程类别): the one set, else the condition of that name. */
	public String getUnitProjectType() {
		// An explicit category wins; with neither a category nor a condition set, the result is
		// null.
		if (unitProjectType != null) {
			return unitProjectType;
		}
		CondSet condSet = getCondSet();
		return condSet == null ? null : condSet.getCondValue(UNIT_TYPE_COND);
	}

	public void setUnitProjectType(String unitProjectType) {
		this.unitProjectType = unitProjectType;
	}

	public List<Cond> getLstConds() {
		CondSet condSet = getCondSet();
		// Without a condition set a new empty list is returned, so adding to it changes nothing
		// that is stored.
		return condSet == null ? new ArrayList<Cond>() : condSet.getCondList();
	}

	/** The unit's own price files when it has any, else the project's. */
	public List<String> getMonList() {
		// An empty own list counts as none; without a project, a new empty list comes back.
		if (monList != null && !monList.isEmpty()) {
			return monList;
		}
		Project project = getProject();
		return project == null ? new ArrayList<String>() : project.getMonList();
	}

	public void setMonList(List<String> monList) {
		this.monList = monList;
	}

	public List<String> getJxtbList() {
		if (jxtbList != null && !jxtbList.isEmpty()) {
			return jxtbList;
		}
		Project project = getProject();
		return project == null ? new ArrayList<String>() : project.getJxtbList();
	}

	public void setJxtbList(List<String> jxtbList) {
		this.jxtbList = jxtbList;
	}

	public boolean isDifferentPriceFileSetting() {
		Project project = getProject();
		if (project == null) {
			return false;
		}
		// Only an own non-empty list that differs from the project's counts; an own list equal to
		// the project's does not.
		boolean ownMon = monList != null && !monList.isEmpty() && !monList.equals(project.getMonList());
		boolean ownJxtb = jxtbList != null && !jxtbList.isEmpty() && !jxtbList.equals(project.getJxtbList());
		return ownMon || ownJxtb;
	}

	/** The price files the unit uses, comprehensive then machine-shift, joined by commas. */
	public String getMonCodes() {
		StringBuilder sb = new StringBuilder();
		// E.g. an own list of A and B plus a project list of C gives "A,B,C"; no files give "".
		List<String> all = new ArrayList<String>(getMonList());
		all.addAll(getJxtbList());
		for (String code : all) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(code);
		}
		return sb.toString();
	}

	/** The id path under which the unit's own price settings apply. */
	public String getMonIDPath() {
		return getIDPath();
	}

	public CostTab getCostTabByName(String name) {
		for (CostTab tab : getCostTabList()) {
			// Matches either the name or the code; the first table in list order wins.
			if (name != null && (name.equals(tab.getName()) || name.equals(tab.getCode()))) {
				return tab;
			}
		}
		return null;
	}

	public CostTab getComponentCostTab() {
		return componentCostTab;
	}

	public void setComponentCostTab(CostTab componentCostTab) {
		this.componentCostTab = componentCostTab;
		if (componentCostTab != null) {
			componentCostTab.setOwner(this);
		}
	}

	/** The safety and civilised construction fee (安全文明施工费) of the unit. */
	public double getAQWMSGF() {
		// Read from the stored results, so it is 0 until a summary has stored AQWMSGF.
		Double value = getResultValueSet().getValue(AQWMSGF);
		return value == null ? 0 : value.doubleValue();
	}

	/** The spec listings that carry a cost. */
	public List<BaseItem> getFilterChildrenByItem() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : getChildren()) {
			// An item is kept when it has children or a total further than 1e-7 from zero; items
			// that are not cost items are dropped.
			if (item instanceof CostItem && (item.hasChildren() || Math.abs(((CostItem) item).getTotal()) > 1e-7)) {
				result.add(item);
			}
		}
		return result;
	}

	/** A value of the unit, else the sum of that value over its spec listings. */
	public Double getValueByNameByLevel(String name) {
		Double value = getValueByName(name);
		if (value != null) {
			return value;
		}
		double sum = 0;
		boolean found = false;
		// Only spec listings with a value add to the sum: values 5 and 7, with a third listing
		// having none, give 12. If no listing has the value, null comes back, so callers can tell
		// missing from zero.
		for (SpecListing spec : getChildrenByClass(SpecListing.class)) {
			Double v = spec.getValueByName(name);
			if (v != null) {
				sum += v.doubleValue();
				found = true;
			}
		}
		return found ? Double.valueOf(sum) : null;
	}

	/** The total of the measures (措施项目) of all spec listings. */
	public double getStepCostTotal() {
		double total = 0;
		for (StepCost stepCost : getChildrenByClass(StepCost.class)) {
			total += stepCost.getTotal();
		}
		return total;
	}

	public double sumStepCostTotal() {
		return getStepCostTotal();
	}

	/** The measures total of the spec listings directly under the unit. */
	public double getStepCostTotalByLevel() {
		double total = 0;
		for (StepCost stepCost : getStepCostsByLevel()) {
			total += stepCost.getTotal();
		}
		return total;
	}

	/** The measures directly under the unit and under the spec listings directly under it. */
	private List<StepCost> getStepCostsByLevel() {
		List<StepCost> result = new ArrayList<StepCost>();
		// Looks two levels down only, at StepCost children of the unit and of its direct spec
		// listings; deeper ones are not counted.
		for (BaseItem item : getChildren()) {
			if (item instanceof StepCost) {
				result.add((StepCost) item);
			} else if (item instanceof SpecListing) {
				for (BaseItem child : item.getChildren()) {
					if (child instanceof StepCost) {
						result.add((StepCost) child);
					}
				}
			}
		}
		return result;
	}

	/** A copy for a report: the same data, with copies of the children. */
	public UnitProject cloneForReport() {
		try {
			UnitProject copy = (UnitProject) clone();
			copy.setOwner(getOwner());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The spec listings' sum, then the unit's own cost tables in order; the total is the last table's when there is one. */
	@Override
	protected void summary(IProjectParam projParam) {
		super.summary(projParam);
		// Runs after the spec listings are summed, so the tables see their results; with no tables
		// the total stays the summed one.
		calcCostTabs(getCostTabList(), projParam);
	}

	public double getStepCostAuditTotal() {
		// Sums the audit totals of the StepCost items that getChildrenByClass returns, each made
		// of its listings' and its table's audit totals.
		double total = 0;
		for (StepCost stepCost : getChildrenByClass(StepCost.class)) {
			total += stepCost.getStepCostAuditTotal();
		}
		return total;
	}

	public double getStepCostAuditDif() {
		// Current minus audit measures total; positive when the current total is higher.
		return getStepCostTotal() - getStepCostAuditTotal();
	}

	/** The audit total of the measures of the spec listings directly under the unit. */
	public double getStepCostAuditTotalByLevel() {
		double total = 0;
		for (StepCost stepCost : getStepCostsByLevel()) {
			total += stepCost.getStepCostAuditTotal();
		}
		return total;
	}

	/** The summed table of that code over the unit, of the kind the code calls for. */
	private CostTabSum newCostTabSum(String code) {
		// CS gets the measures kind, GF and SJ share one kind, the four extra table codes each get
		// their own, and any other code gets a plain summed table.
		if ("CS".equals(code)) {
			return new StepCostTabSum(this, code);
		}
		if ("GF".equals(code) || "SJ".equals(code)) {
			return new GFCostTabSum(this, code);
		}
		if (SpecListing.INTERIM_CODE.equals(code)) {
			return new InterimCostTabSum(this, code);
		}
		if (SpecListing.CONTRACTOR_CODE.equals(code)) {
			return new ContractorCostTabSum(this, code);
		}
		if (SpecListing.DAYWORK_CODE.equals(code)) {
			return new DayWorkCostTabSum(this, code);
		}
		if (SpecListing.ZYGCZG_CODE.equals(code)) {
			return new ZYGCZGCostTabSum(this, code);
		}
		return new CostTabSum(this, code);
	}

	/** The rows of the table of that code summed over the unit, by line code (merge) or line by line. */
	public List<BaseItem> getUnitCostTabSumTabbyCode(String code, boolean merge) {
		// A new summed table is built on every call, so nothing is cached between reports.
		CostTabSum sum = newCostTabSum(code);
		if (merge) {
			sum.mergeCostTabs();
		} else {
			sum.sumCalcInExportXml();
		}
		return sum.getChildrenExcludeFLBF();
	}

	private static List<BaseItem> filterZero(List<BaseItem> items, boolean withTotal, boolean keepLevels) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : items) {
			// Only summed table rows can pass; any other item is dropped.
			if (!(item instanceof CostTabSum)) {
				continue;
			}
			CostTabSum row = (CostTabSum) item;
			// Without keepLevels, only rows of level 1 or lower stay.
			if (!keepLevels && row.getLevel() > 1) {
				continue;
			}
			// A row passes when its total is beyond 1e-7 from zero (e.g. 0.00000005 is dropped),
			// or, with withTotal, when it is the sum row, even at zero.
			if (Math.abs(row.getTotal()) > 1e-7 || (withTotal && row.isTotalRow())) {
				result.add(row);
			}
		}
		return result;
	}

	public List<BaseItem> getUnitCostTabSumTabbyCodeFiltZeroCost(String code) {
		return filterZero(getUnitCostTabSumTabbyCode(code, true), false, true);
	}

	public List<BaseItem> getAllUnitCostTabSumFiltZeroCost(String code) {
		// Applies the same filter to the line-by-line table instead of the merged one.
		return filterZero(getUnitCostTabSumTabbyCode(code, false), false, true);
	}

	/** Like getUnitCostTabSumTabbyCodeFiltZeroCost, keeping the table's sum row even at zero. */
	public List<BaseItem> getUnitCostTabSumTabbyCodeFiltZeroCostWithTotal(String code) {
		return filterZero(getUnitCostTabSumTabbyCode(code, true), true, true);
	}

	/** The first-level rows only, keeping the sum row even at zero. */
	public List<BaseItem> getNoLevelUnitCostTabSumTabbyCodeFiltZeroCostWithTotal(String code) {
		return filterZero(getUnitCostTabSumTabbyCode(code, true), true, false);
	}

	/** The sub-item fee tables (分部件构成表) of the unit summed by line. */
	public List<BaseItem> getUnitFBJCostTabSum() {
		FBJCostTabSum sum = new FBJCostTabSum(this);
		// genItems fills the rows; the list returned is a copy, so changing it leaves the summed
		// table alone.
		sum.genItems();
		return new ArrayList<BaseItem>(sum.getChildren());
	}
}
