package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.extend.ContractorCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.InterimCost;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyScript;
import com.drametia.atom.cost.business.project.extend.ZYGCZGCost;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IRateTable;

/**
 * A spec listing (分部/专业工程): its listings group (FX) and measures (CS), the extra cost tables
 * (暂列金额, 计日工, 总承包服务费, 专业工程暂估价) and the cost tables that turn them into its total.
 */
public class SpecListing extends CalcCostItem implements ISurvey, IFeeHolder, ICostTabPrecisionCtrl {

	public static final String CONTRACTOR_CODE = "ZCBFWF";

	public static final String INTERIM_CODE = "ZLJE";

	public static final String ZYGCZG_CODE = "ZYGCZGJ";

	public static final String DAYWORK_CODE = "JRG";

	private Survey survey;

	private GCTZ gctz;

	private String zbTempName;

	private List<CostTab> costTabList = new ArrayList<CostTab>();

	private ContractorCost contractorCost;

	private InterimCost interimCost;

	private ZYGCZGCost zygczgCost;

	private DayWorkCost dayWorkCost;

	private RGPriceDiffSum rgPriceDiffSum;

	private List<RuleList> rateRules;

	private IRateTable rateTable;

	private CostTab costTabTemplate;

	private String costTabSchemeName;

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

	public List<CostTab> getCostTabList() {
		if (costTabList == null) {
			costTabList = new ArrayList<CostTab>();
		}
		return costTabList;
	}

	public void setCostTabList(List<CostTab> costTabList) {
		this.costTabList = costTabList;
	}

	public CostTab getCostTabByCode(String code) {
		if (code == null) {
			return null;
		}
		for (CostTab tab : getCostTabList()) {
			if (code.equals(tab.getCode())) {
				return tab;
			}
		}
		return null;
	}

	public CostTab getCostTabByName(String name) {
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

	public FBJCostTab getFbjCostTab() {
		for (CostTab tab : getCostTabList()) {
			if (tab instanceof FBJCostTab) {
				return (FBJCostTab) tab;
			}
		}
		return null;
	}

	public ContractorCost getContractorCost() {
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

	public RGPriceDiffSum getRGPriceDiffSum() {
		if (rgPriceDiffSum == null) {
			rgPriceDiffSum = new RGPriceDiffSum();
			rgPriceDiffSum.setName("人工价差汇总");
			rgPriceDiffSum.setOwner(this);
		}
		return rgPriceDiffSum;
	}

	private <T extends CostTab> T initExtendCost(T cost, String code, String name) {
		cost.setCode(code);
		cost.setName(name);
		cost.setOwner(this);
		return cost;
	}

	/** The extra cost tables: 暂列金额, 计日工, 总承包服务费 and 专业工程暂估价. */
	public List<CostItem> getExtendCosts() {
		List<CostItem> result = new ArrayList<CostItem>();
		result.add(getInterimCost());
		result.add(getDayWorkCost());
		result.add(getContractorCost());
		result.add(getZYGCZGCost());
		return result;
	}

	/** A child of that code (FX, CS ...), else an extra cost table or a cost table of that code. */
	@Override
	public IScript getObjectByName(String name) {
		IScript obj = super.getObjectByName(name);
		if (obj != null) {
			return obj;
		}
		for (CostItem ext : getExtendCosts()) {
			if (name != null && name.equals(ext.getCode())) {
				return ext;
			}
		}
		CostTab tab = getCostTabByCode(name);
		return tab != null ? tab : SurveyScript.getObjectByName(this, getSurvey(), name);
	}

	public boolean hasOwnCondSet() {
		return getCondSet() != null;
	}

	public List<RuleList> getRateRules() {
		return rateRules;
	}

	public void setRateRules(List<RuleList> rateRules) {
		this.rateRules = rateRules;
	}

	public boolean hasRateRules() {
		return rateRules != null && !rateRules.isEmpty();
	}

	public boolean hasOwnRuleList() {
		return hasRateRules();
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

	public boolean hasOwnRateTab() {
		return rateTable != null && !rateTable.isEmpty();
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

	public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		if (projParam == null) {
			return DEFAULT_TOTAL_DEC;
		}
		return projParam.getPrecision(this, "Total");
	}

	public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		if (projParam == null) {
			return DEFAULT_TOTAL_DEC;
		}
		return projParam.getAuditPrecision(getClass().getSimpleName() + ".Total");
	}

	/** A copy without listings; its cost tables and extra costs are copied. */
	public SpecListing cloneWithoutChildren() {
		try {
			SpecListing copy = (SpecListing) clone();
			copy.clear();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SpecListing copy = (SpecListing) super.clone();
		copy.costTabList = new ArrayList<CostTab>();
		for (CostTab tab : getCostTabList()) {
			copy.setCostTab((CostTab) tab.clone());
		}
		copy.contractorCost = contractorCost == null ? null : copyExt(contractorCost, copy);
		copy.interimCost = interimCost == null ? null : copyExt(interimCost, copy);
		copy.zygczgCost = zygczgCost == null ? null : copyExt(zygczgCost, copy);
		copy.dayWorkCost = dayWorkCost == null ? null : copyExt(dayWorkCost, copy);
		copy.rgPriceDiffSum = null;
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
		for (CostItem ext : getExtendCosts()) {
			((CostTab) ext).calc(this, projParam);
			getResultValueSet().setValue(ext.getCode(), ext.getTotal());
		}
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
}
