package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IScript;
import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyScript;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IRateTable;

/** A unit project (单位工程): its spec listings, fee settings, price files and, when fees are taken per unit, its cost tables. */
public class UnitProject extends CalcCostItem implements ISurvey, IFeeHolder, IPriceFileSettingSupport {

	public static final String UNIT_TYPE_COND = "单位工程类别";

	public static final String AQWMSGF = "AQWMSGF";

	private Survey survey;

	private GCTZ gctz;

	private String zbTempName;

	private String unitProjectType;

	private List<String> monList;

	private List<String> jxtbList;

	private List<CostTab> costTabList = new ArrayList<CostTab>();

	private CostTab componentCostTab;

	private List<RuleList> rateRules;

	private IRateTable rateTable;

	private CostTab costTabTemplate;

	private String costTabSchemeName;

	private RGPriceDiffSum rgPriceDiffSum;

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
		if (survey != null) {
			survey.setOwner(this);
		}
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

	/** The unit project category (单位工程类别): the one set, else the condition of that name. */
	public String getUnitProjectType() {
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
		return condSet == null ? new ArrayList<Cond>() : condSet.getCondList();
	}

	private Project getProject() {
		Object root = getRoot();
		return root instanceof Project ? (Project) root : null;
	}

	/** The unit's own price files when it has any, else the project's. */
	public List<String> getMonList() {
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
		boolean ownMon = monList != null && !monList.isEmpty() && !monList.equals(project.getMonList());
		boolean ownJxtb = jxtbList != null && !jxtbList.isEmpty() && !jxtbList.equals(project.getJxtbList());
		return ownMon || ownJxtb;
	}

	/** The price files the unit uses, comprehensive then machine-shift, joined by commas. */
	public String getMonCodes() {
		StringBuilder sb = new StringBuilder();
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

	public List<CostTab> getCostTabList() {
		if (costTabList == null) {
			costTabList = new ArrayList<CostTab>();
		}
		return costTabList;
	}

	public CostTab getCostTabByCode(String code) {
		for (CostTab tab : getCostTabList()) {
			if (code != null && code.equals(tab.getCode())) {
				return tab;
			}
		}
		return null;
	}

	public CostTab getCostTabByName(String name) {
		for (CostTab tab : getCostTabList()) {
			if (name != null && (name.equals(tab.getName()) || name.equals(tab.getCode()))) {
				return tab;
			}
		}
		return null;
	}

	/** Puts the table in place of the table of the same code, or adds it at the end. */
	public void setCostTab(CostTab tab) {
		if (tab == null) {
			return;
		}
		tab.setOwner(this);
		List<CostTab> tabs = getCostTabList();
		for (int i = 0; i < tabs.size(); i++) {
			String code = tabs.get(i).getCode();
			if (code != null && code.equals(tab.getCode())) {
				tabs.set(i, tab);
				return;
			}
		}
		tabs.add(tab);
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

	public List<RuleList> getRateRules() {
		return rateRules;
	}

	public void setRateRules(List<RuleList> rateRules) {
		this.rateRules = rateRules;
	}

	public RuleList getRuleList(String name) {
		if (rateRules == null || name == null) {
			return null;
		}
		for (RuleList ruleList : rateRules) {
			if (name.equals(ruleList.getName())) {
				return ruleList;
			}
		}
		return null;
	}

	public IRateTable getRateTable() {
		return rateTable;
	}

	public void setRateTable(IRateTable rateTable) {
		this.rateTable = rateTable;
	}

	public CostTab getCostTabTemplate() {
		return costTabTemplate;
	}

	public void setCostTabTemplate(CostTab costTabTemplate) {
		this.costTabTemplate = costTabTemplate;
	}

	public String getCostTabSchemeName() {
		return costTabSchemeName;
	}

	public void setCostTabSchemeName(String costTabSchemeName) {
		this.costTabSchemeName = costTabSchemeName;
	}

	public RGPriceDiffSum getRGPriceDiffSum() {
		if (rgPriceDiffSum == null) {
			rgPriceDiffSum = new RGPriceDiffSum();
			rgPriceDiffSum.setName("人工价差汇总");
			rgPriceDiffSum.setOwner(this);
		}
		return rgPriceDiffSum;
	}

	/** The safety and civilised construction fee (安全文明施工费) of the unit. */
	public double getAQWMSGF() {
		Double value = getResultValueSet().getValue(AQWMSGF);
		return value == null ? 0 : value.doubleValue();
	}

	public List<BaseItem> getChildrenbyItem() {
		return new ArrayList<BaseItem>(getChildren());
	}

	/** The spec listings that carry a cost. */
	public List<BaseItem> getFilterChildrenByItem() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : getChildren()) {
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
		for (BaseItem item : getChildren()) {
			if (item instanceof StepCost) {
				total += ((StepCost) item).getTotal();
			} else if (item instanceof SpecListing) {
				for (BaseItem child : item.getChildren()) {
					if (child instanceof StepCost) {
						total += ((StepCost) child).getTotal();
					}
				}
			}
		}
		return total;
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

	@Override
	public Object clone() throws CloneNotSupportedException {
		UnitProject copy = (UnitProject) super.clone();
		copy.costTabList = new ArrayList<CostTab>();
		for (CostTab tab : getCostTabList()) {
			copy.setCostTab((CostTab) tab.clone());
		}
		copy.rgPriceDiffSum = null;
		return copy;
	}

	/** The spec listings' sum, then the unit's own cost tables in order; the total is the last table's when there is one. */
	@Override
	protected void summary(IProjectParam projParam) {
		super.summary(projParam);
		CostTab last = null;
		for (CostTab tab : getCostTabList()) {
			tab.calc(this, projParam);
			if (tab.getCode() != null) {
				getResultValueSet().setValue(tab.getCode(), tab.getTotal());
			}
			last = tab;
		}
		if (last != null) {
			setTotal(last.getTotal());
		}
	}

	/** A value of the results, else 合计 or an item of the project description. */
	@Override
	public Double getValueByName(String name) {
		Double value = super.getValueByName(name);
		return value != null ? value : SurveyScript.getValueByName(this, getSurvey(), name);
	}

	/** A child of that code, else GK (the project description) or SUM (a sum over the children). */
	@Override
	public IScript getObjectByName(String name) {
		IScript obj = super.getObjectByName(name);
		return obj != null ? obj : SurveyScript.getObjectByName(this, getSurvey(), name);
	}

	public double getStepCostAuditTotal() {
		double total = 0;
		for (StepCost stepCost : getChildrenByClass(StepCost.class)) {
			total += stepCost.getStepCostAuditTotal();
		}
		return total;
	}

	public double getStepCostAuditDif() {
		return getStepCostTotal() - getStepCostAuditTotal();
	}

	/** The audit total of the measures of the spec listings directly under the unit. */
	public double getStepCostAuditTotalByLevel() {
		double total = 0;
		for (BaseItem item : getChildren()) {
			if (item instanceof StepCost) {
				total += ((StepCost) item).getStepCostAuditTotal();
			} else if (item instanceof SpecListing) {
				for (BaseItem child : item.getChildren()) {
					if (child instanceof StepCost) {
						total += ((StepCost) child).getStepCostAuditTotal();
					}
				}
			}
		}
		return total;
	}

	/** The summed table of that code over the unit, of the kind the code calls for. */
	private CostTabSum newCostTabSum(String code) {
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
			if (!(item instanceof CostTabSum)) {
				continue;
			}
			CostTabSum row = (CostTabSum) item;
			if (!keepLevels && row.getLevel() > 1) {
				continue;
			}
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
		sum.genItems();
		return new ArrayList<BaseItem>(sum.getChildren());
	}
}
