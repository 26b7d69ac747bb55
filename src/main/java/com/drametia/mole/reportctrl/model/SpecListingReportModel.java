/*
 * Wraps one cost item as a report row, so report templates can read its name, code, totals,
 * quantity, unit price and filtered child lists. Nearly every public method branches on the
 * wrapped item's runtime type: a SpecListing answers through named child objects such as "CS" and
 * "FX", a Caption answers from its related children, audit or own totals, and other items mostly
 * yield null. The full-cost flag changes only Caption totals, where getTotal, getPrice and
 * specListingFBFXHJ all go through getCaptionFullCostTotal, which computes once and caches in
 * captionTotal.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单位工程(SpecListing)格式化输出模型 <br>
 */
public class SpecListingReportModel extends BaseItem{
	/**
	 * The wrapped item. It is set only by the constructors, and every getter reads from it.
	 */
	private CostItem costItem;
	private boolean isFullCost = false;//全费用模式，仅对分部(Caption)有效
	/**
	 * Cached full-cost total for a Caption, where null means not yet computed. It is never
	 * cleared, so a model built before the caption's listings change keeps the old value.
	 */
	private Double captionTotal;
	/**
	 * Builds a model with full-cost mode off.
	 */
	public SpecListingReportModel(CostItem costItem){
		this.costItem = costItem;
	}
	/**
	 * @param costItem 对应的数据模型 1个花费项(BaseItem子类)
	 */
	public SpecListingReportModel(CostItem costItem, boolean isFullCost){
		this.costItem = costItem;
		this.isFullCost = isFullCost;
	}
	/**
	 * @return 用于报表展示的名称
	 */
	public String getName() {
		return costItem.getName();
	}

	/**
	 * @return 返回对应的分项编码
	 */
	public String getCode() {
		return costItem.getCode();
	}

	/**
	 * @return 对应费用项的id
	 */
	public long getId(){
		return costItem.getId();
	}

	/**
	 * @return 合计
	 */
	public double getTotal() {
		// Only a Caption in full-cost mode uses the recalculated total. Every other item,
		// including a Caption with the flag off, returns its stored total.
		if(costItem instanceof Caption && isFullCost == true){
			return getCaptionFullCostTotal();
		}

		return costItem.getTotal();
	}

	/**
	 * @return 计量单位
	 */
	public String getCalcUnit(){
		if(costItem instanceof Caption){
			return ((Caption)costItem).getCalcUnit();
		}
		else{
			// Only Caption carries a unit, so other items report null here and a quantity of 0
			// below.
			return null;
		}
	}

	/**
	 * @return 工程量
	 */
	public double getQty(){
		if(costItem instanceof Caption){
			return ((Caption)costItem).getQty();
		}
		else{
			return 0;
		}
	}

	/**
	 * 返回 分部分项节点 下 符合要求 的费用项
	 */
	public List<BaseItem> getFilterGrpListing(String type){
		// For a SpecListing, type names the child node whose children are listed. For a Caption,
		// type is ignored. Any other item yields null.
		if(costItem instanceof SpecListing){
			return getFilterGrpListing(type, (SpecListing)costItem);
		}
		else if(costItem instanceof Caption){
			return getFilterGrpListing((Caption)costItem);
		}
		return null;
	}

	/**
	 * Same dispatch as getFilterGrpListing, but the SpecListing branch collects grandchildren of
	 * the named node instead of children.
	 */
	public List<BaseItem> getFilterGrpQuota(String type){
		if(costItem instanceof SpecListing){
			return getFilterGrpQuota(type, (SpecListing)costItem);
		}
		else if(costItem instanceof Caption){
			return getFilterGrpQuota((Caption)costItem);
		}
		return null;
	}

	/**
	 * 查找并返回 符合名称的 费用项
	 */
	@Override
	public Double getValueByName(String name) {
		return costItem.getValueByName(name);
	}

	/*
	 * 全费用模式下，按分部关联的清单计算合计（扣除其他项合计），结果缓存
	 */
	private double getCaptionFullCostTotal(){
		// A cached value, including a cached 0, is returned without recalculating.
		if(captionTotal != null){
			return captionTotal;
		}

		Caption caption = (Caption)costItem;
		List<Listing> listings = caption.getRelatedListing();
		// With no related listings, 0 is cached so later calls also skip the calculation.
		if(CollectionUtil.isEmpty(listings)){
			captionTotal = 0d;
			return captionTotal;
		}
		// A fresh FullCostItem, owned by the enclosing SpecListing, collects every related
		// listing. It is then calculated with the parameters of the caption's root, which the cast
		// requires to be a Project.
		FullCostItem fullCostItem = new FullCostItem((SpecListing)caption.getOwnerByClass(SpecListing.class));
		for(Listing listing : listings){
			fullCostItem.addCostItem(listing);
		}

		IBaseItem root = caption.getRoot();
		Project project = (Project)root;
		fullCostItem.calc(project.getProjectParam());
		captionTotal = fullCostItem.getTotal();

		// The value named "QTHJ" is subtracted when present. For example, a calculated total of
		// 1200 with a value of 200 gives 1000.
		Double value = fullCostItem.getValueByName("QTHJ");
		if(value != null){
			captionTotal = captionTotal - value.doubleValue();
		}
		return captionTotal;
	}

	/**
	 * Unit price is the caption total, or the full-cost total in full-cost mode, divided by
	 * quantity. For example, 1000 over quantity 3 gives 333.333…, which is then rounded to
	 * totalDec places.
	 */
	public double getPrice(){
		if(costItem instanceof Caption){
			Caption caption = (Caption)costItem;
			double tmpTotal = caption.getTotal();
			if(isFullCost == true){
				tmpTotal = getCaptionFullCostTotal();
			}
			double qty = caption.getQty();
			// A zero quantity returns 0 instead of dividing.
			if(NumberUtil.doubleIsZero(qty)){
				return 0d;
			}
			Project prj = (Project)caption.getRoot();
			IProjectParam projectParam = prj.getProjectParam();
			IBaseItem owner = caption.getOwner();
			// Decimal places come from the owner's "Total" precision, but a caption under a
			// StepCost uses the "StepCostListing.Total" precision instead.
			int totalDec = projectParam.getPrecision(owner, "Total");
			if (owner instanceof StepCost) {
				totalDec =  projectParam.getPrecision("StepCostListing.Total");
			}
			double price = tmpTotal/qty;
			return FuncMath.roundFloatTo(price, totalDec);
		}
		else{
			return 0d;
		}
	}

	/*
	 * 分部关联的定额
	 */
	private List<BaseItem> getFilterGrpQuota(Caption caption){
		// Returns null when there are no related quotas. It can also return an empty list when
		// isAddItem rejects all of them.
		List<Quota> relatedChildren = caption.getRelatedQuotaChildren();

		if(CollectionUtil.isEmpty(relatedChildren)){
			return null;
		}
		List<BaseItem> result = new ArrayList<>();
		for(BaseItem baseItem : relatedChildren){
			if(ReportFilterUtil.isAddItem(baseItem)){
				result.add(baseItem);
			}
		}

		return result;

	}
	/*
	 * 指定节点下各子项的子项
	 */
	private List<BaseItem> getFilterGrpQuota(String type, SpecListing specListing){
		// The named node's children are treated as groups, and only their children are collected.
		// Groups without children are skipped, so the result can be empty.
		BaseItem baseItem = (BaseItem) specListing.getObjectByName(type);
		if(baseItem == null){
			return null;
		}
		List<BaseItem> items = baseItem.getChildren();
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		List<BaseItem> result = new ArrayList<>();
		for(BaseItem stepOrMaterial : items){
			if(!stepOrMaterial.hasChildren()){
				continue;
			}
			for(BaseItem itemTemp : stepOrMaterial.getChildren()){
				if(ReportFilterUtil.isAddItem(itemTemp)){
					result.add(itemTemp);
				}
			}
		}
		return result;
	}

	/*
	 * 分部分项汇总
	 */
	private List<BaseItem> getFilterGrpListing(Caption caption){
		// Keeps related children that isAddItem accepts. Returns null only when there are none to
		// check.
		List<BaseItem> relatedChildren = caption.getRelatedChildren();
		if(CollectionUtil.isEmpty(relatedChildren)){
			return null;
		}
		List<BaseItem> result = new ArrayList<>();
		for(BaseItem baseItem : relatedChildren){
			if(ReportFilterUtil.isAddItem(baseItem)){
				result.add(baseItem);
			}
		}
		return result;
	}

	/*
	 * 分部分项汇总
	 */
	private List<BaseItem> getFilterGrpListing(String type, SpecListing specListing){
		// One level only: the direct children of the named node, filtered by isAddItem.
		BaseItem baseItem = (BaseItem) specListing.getObjectByName(type);
		if(baseItem == null){
			return null;
		}
		List<BaseItem> items = baseItem.getChildren();
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		List<BaseItem> result = new ArrayList<>();
		for(BaseItem itemTemp : items){
			if(ReportFilterUtil.isAddItem(itemTemp)){
				result.add(itemTemp);
			}
		}

		return result;
	}

	//=======================措施表=============================
	/**
	 * @return 返回 措施表 下，需要打印的 费用项
	 */
	public List<BaseItem> getFilterStepItems(){
		if(costItem instanceof SpecListing){
			return getFilterStepItems((SpecListing)costItem);
		}
		else if(costItem instanceof Caption){
			return getFilterStepItems((Caption)costItem);
		}
		return null;
	}

	/**
	 * Unlike the other filters, this adds quotas without the isAddItem check. Each related Listing
	 * contributes all its Quota children, a Quota placed directly under the caption is added as
	 * is, and any other kind of child is dropped.
	 */
	private List<BaseItem> getFilterStepItems(Caption caption){
		List<BaseItem> relatedChildren = caption.getRelatedChildren();
		if(CollectionUtil.isEmpty(relatedChildren)){
			return null;
		}

		List<BaseItem> result = new ArrayList<>();
		for(BaseItem baseItem : relatedChildren){
			if(baseItem instanceof Listing){
				List<BaseItem> quotas = baseItem.getChildItemByClass(Quota.class);
				if(!CollectionUtil.isEmpty(quotas)){
					result.addAll(quotas);
				}
			}
			else if(baseItem instanceof Quota){ //直接挂在分部下的定额
				result.add(baseItem);
			}
		}

		return result;
	}

	/*
	 * 措施表
	 */
	private List<BaseItem> getFilterStepItems(SpecListing specListing){
		// Takes the Quota items of the "CS" node through getChildItemByClass, then keeps those
		// isAddItem accepts.
		BaseItem step = (BaseItem) specListing.getObjectByName("CS");
		if(step == null){
			return null;
		}
		List<BaseItem> items = step.getChildItemByClass(Quota.class);
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		List<BaseItem> result = new ArrayList<>();
		for(BaseItem baseItem : items){
			if(ReportFilterUtil.isAddItem(baseItem)){
				result.add(baseItem);
			}
		}

		return result;
	}

	/*
	 * 措施表汇总
	 */
	public Double getStepCostListingTotal(){
		// The "CS" object is cast to StepCost, so it must be one when present. A missing node
		// gives null here, while the audit getters below give 0.
		if(costItem instanceof SpecListing){
			StepCost stepCost = (StepCost) costItem.getObjectByName("CS");
			return stepCost == null ? null : Double.valueOf(stepCost.getStepCostListingTotal());
		}
		else if(costItem instanceof Caption){
			return costItem.getTotal();
		}
		return null;
	}

	public Double getStepCostValueByName(String name){
		if(costItem instanceof SpecListing){
			StepCost stepCost = (StepCost) costItem.getObjectByName("CS");
			return stepCost == null ? null : stepCost.getValueByName(name);
		}
		else if(costItem instanceof Caption){
			return costItem.getValueByName(name);
		}
		return null;
	}

	public Double getGrpListingValueByName(String name){
		if(costItem instanceof SpecListing){
			GrpListing grpListing = (GrpListing) costItem.getObjectByName("FX");
			return grpListing == null ? null : grpListing.getValueByName(name);
		}
		else if(costItem instanceof Caption){
			return costItem.getValueByName(name);
		}
		return null;
	}
	/**
	 * 获取措施表分部的审计合计
	 */
	public Double getStepCostListingAuditTotal(){
		if(costItem instanceof SpecListing){
			StepCost stepCost = (StepCost) costItem.getObjectByName("CS");
			// A missing "CS" node returns 0 rather than null.
			return stepCost == null ? 0d : stepCost.getStepCostAuditTotal();
		}
		else if(costItem instanceof Caption){
			IAudit audit = costItem.getAudit();
			return audit instanceof BaseAudit ? ((BaseAudit)audit).getAuditTotal() : 0d;
		}
		return null;
	}

	/**
	 * 获取措施表分部的审计增减额
	 */
	public Double getStepCostListingAuditTotalDiff(){
		if(costItem instanceof SpecListing){
			StepCost stepCost = (StepCost) costItem.getObjectByName("CS");
			return stepCost == null ? 0d : stepCost.getStepCostAuditTotalDiff();
		}
		else if(costItem instanceof Caption){
			IAudit audit = costItem.getAudit();
			// Without a BaseAudit, the difference falls back to the caption's full total.
			return audit instanceof BaseAudit ? ((BaseAudit)audit).getTotalDiff(costItem) : costItem.getTotal();
		}
		return null;
	}

	/*
	 * 措施费合计
	 */
	public Double getStepCostTotal(){
		if(costItem instanceof SpecListing){
			return costItem.getValueByName("CSHJ");
		}
		else if(costItem instanceof Caption){
			// A caption reads "CSHJ" from its owner's owner, which must exist. If that grandparent
			// is not a SpecListing, 0 is returned.
			BaseItem owner = (BaseItem) costItem.getOwner().getOwner();
			Double stepCostTotal = 0d;
			if(owner instanceof SpecListing){
				stepCostTotal = ((SpecListing)owner).getValueByName("CSHJ");
			}
			return stepCostTotal;
		}
		return null;
	}

	//=======================费用项汇总表=============================
	/**
	 * 费用项汇总表合计
	 */
	public Double specListingFBFXHJ(){
		// A SpecListing reads "HJ" from its "FX" node. A Caption returns its total, using the
		// full-cost total in full-cost mode. Any other item counts only when its name equals the
		// literal below.
		if(costItem instanceof SpecListing){
			IScript fb = costItem.getObjectByName("FX");
			return fb == null ? null : fb.getValueByName("HJ");
		}
		else if(costItem instanceof Caption){
			if(isFullCost){//全费用模式下，使用全费用合计
				return getCaptionFullCostTotal();
			}
			return costItem.getTotal();
		}
		else if(costItem != null && StringUtil.sameStr(costItem.getName(), "其他项目费")){
			return costItem.getTotal();
		}
		return null;
	}

	/**
	 * @return 分部分项审计合计
	 */
	public Double getFBFXAuditTotal(){
		// Starts at 0, so item types other than SpecListing and Caption return 0 rather than null.
		Double ret = 0d;
		if(costItem instanceof SpecListing){
			ret = getFBFXAuditTotalBySpecListing((SpecListing)costItem);
		}
		else if(costItem instanceof Caption){
			IAudit audit = costItem.getAudit();
			ret = audit instanceof BaseAudit ? ((BaseAudit)audit).getAuditTotal() : 0d;
		}
		return ret;
	}
	/**
	 * 单位工程下分部分项的审计合计
	 */
	private Double getFBFXAuditTotalBySpecListing(SpecListing specListing){
		IScript fb = specListing.getObjectByName("FX");
		// The instanceof test also covers a missing "FX" node, giving 0.
		if(!(fb instanceof GrpListing)){
			return 0d;
		}
		GrpListing grpListing = (GrpListing)fb;
		IAudit audit = grpListing.getAudit();
		return audit instanceof BaseAudit ? ((BaseAudit)audit).getAuditTotal() : 0d;
	}

	/**
	 * 分部分项审计增减额
	 */
	public Double getFBFXAuditTotalDiff(){
		Double ret = 0d;
		if(costItem instanceof SpecListing){
			ret = getFBFXAuditTotalDiffBySpecListing((SpecListing)costItem);
		}
		else if(costItem instanceof Caption){
			IAudit audit = costItem.getAudit();
			ret = audit instanceof BaseAudit ? ((BaseAudit)audit).getTotalDiff(costItem) : costItem.getTotal();
		}
		return ret;
	}
	/**
	 * 单位工程下分部分项的审计增减额
	 */
	private Double getFBFXAuditTotalDiffBySpecListing(SpecListing specListing){
		IScript fb = specListing.getObjectByName("FX");
		if(!(fb instanceof GrpListing)){
			return 0d;
		}
		GrpListing grpListing = (GrpListing)fb;
		IAudit audit = grpListing.getAudit();
		// As for captions, a grouped listing without a BaseAudit falls back to its full total.
		return audit instanceof BaseAudit ? ((BaseAudit)audit).getTotalDiff(grpListing) : grpListing.getTotal();
	}

	//================措施费表===============================
	/**
	 * 措施费表的费用项
	 */
	public List<BaseItem> getStepCostTab(){
		if(costItem instanceof SpecListing){
			return getStepCostTab((BaseItem) costItem.getObjectByName("CS"));
		}
		else if(costItem instanceof Caption){
			// A Caption uses its direct owner, so a list comes back only when that owner is a
			// StepCost.
			return getStepCostTab((BaseItem) costItem.getOwner());
		}
		return null;
	}


	private List<BaseItem> getStepCostTab(BaseItem baseItem){
		if(!(baseItem instanceof StepCost)){
			return null;
		}
		StepCost stepCost = (StepCost) baseItem;
		// Every child of the cost tab is cast to FlatCalcCostItem and copied unfiltered into a new
		// list. A child of any other type would throw ClassCastException.
		List<BaseItem> items = stepCost.getCostTab().getChildren();
		List<BaseItem> reportItems = new ArrayList<>();
		for(BaseItem baseItemTemp : items){
			FlatCalcCostItem flatSumCostItem = (FlatCalcCostItem)baseItemTemp;
			reportItems.add(flatSumCostItem);
		}

		return reportItems;
	}

	//==========================================
	/**
	 * @return 子对象个数
	 */
	public int getSubSize() {
		// Returns 0 when no item is wrapped, instead of failing.
		if(costItem == null){
			return 0;
		}
		return costItem.subSize();
	}

	/**
	 * @return 返回被包装的costItem
	 */
	public CostItem getCostItem() {
		return costItem;
	}
}
