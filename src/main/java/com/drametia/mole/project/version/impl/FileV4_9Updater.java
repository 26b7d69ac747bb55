/*
 * Migrates a project to file version 4.9 by running three passes in order over each SpecListing.
 * First it renumbers the listings and quotas under the objects named FX and CS, then it recounts
 * them. Last, it replaces old InterimCost, ContractorCost and ZYGCZGCost extend costs with
 * FlatCostTab entries inserted into the spec's cost tab list. Each new tab gets FlatCalcCostItem
 * rows copied from the old children, codes that are unique within that tab, and audits rebuilt
 * through CostAuditManager.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.CostTabAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.ContractorCost;
import com.drametia.atom.cost.business.project.extend.ContractorCostItem;
import com.drametia.atom.cost.business.project.extend.InterimCost;
import com.drametia.atom.cost.business.project.extend.InterimCostItem;
import com.drametia.atom.cost.business.project.extend.ZYGCZGCost;
import com.drametia.atom.cost.business.project.extend.ZYGCZGCostItem;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FileV4_9Updater extends AbstractUpdater {

	private static final String VERSION = "4.9";

	public FileV4_9Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project,boolean withProcess) {
		updateListingNQuotaNo(project);
		updateListingNQuotaCnt(project);
		updateSpeclistingOtherCost(project);
	}
	protected void updateSpeclistingOtherCost(Project project) {
		List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specs)) {
			return;
		}
		for (SpecListing specListing : specs) {
			readSpecOtherCost(specListing);
		}
		
	}
	// Converts the old extend costs into flat cost tabs and drops the converted ones
	protected void readSpecOtherCost(SpecListing specListing){
		// Converted items are collected and removed only after the indexed loop, because removing
		// inside it would shift the list and skip the element after each removal.
		List<CostItem> otherCosts = specListing.getExtendCosts();
		List<CostItem> removeItems = new ArrayList<CostItem>();
		for (int index = 0; index < otherCosts.size(); index++) {
			CostItem costItem = otherCosts.get(index);
			if (costItem instanceof InterimCost) {
				readZLJ(specListing,costItem);
				removeItems.add(costItem);
			}else if(costItem instanceof ContractorCost){
				readZCBFWF(specListing,costItem);
				removeItems.add(costItem);
			}else if(costItem instanceof ZYGCZGCost){
				readZYGCZGJ(specListing,costItem);
				removeItems.add(costItem);
			}
		}
		if(!CollectionUtil.isEmpty(removeItems)){
			for (CostItem costItem : removeItems) {
				// List.remove(Object) drops the first element equal to each converted item, so the
				// list object returned by getExtendCosts is changed in place.
				otherCosts.remove(costItem);
			}
		}
	}
	protected void readZYGCZGJ(SpecListing specListing, CostItem costItem) {
		ZYGCZGCost cost = (ZYGCZGCost)costItem;
		FlatCostTab flatCostTab = createOtherCostTab(specListing,"ZYGCZGJ",2);
		flatCostTab.setName("专业工程暂估价");
		if(cost.hasChildren()){
			// The code set is created fresh for each tab, so generated codes are unique only
			// within this tab, not across tabs.
			HashSet<String> genCodeSet = new HashSet<String>();
			for (BaseItem item : cost.getChildren()) {
				FlatCalcCostItem newItem = readZYGCZGJDetail(item);
				flatCostTab.add(newItem);
				genCode(genCodeSet, newItem, "");
			}
		}
		// When the old audit is not a BaseAudit (including null), the tab is left without a
		// converted audit.
		IAudit audit = cost.getAudit();
		tranceOtherCostAudit(flatCostTab, audit);
	}
	// Builds a unique code from the pinyin initials of the item name
	private void genCode(HashSet<String> genCodeSet, FlatCalcCostItem newItem,String preFix) {
		// An empty or null name falls back to the fixed stem CODE, and the prefix is applied only
		// to non-empty names.
		String iniCode = "";
		if(StringUtil.isStringEmptyOrNull(newItem.getName())){
			iniCode = "CODE";
		}else{
			iniCode = preFix+ PinyinHelper.strToAlpha(newItem.getName());
		}
		int index=1;
		String newCode = iniCode;
		// Appends 1, 2, … until a free code is found. For example, if the set holds X and X1 and
		// the stem is X, X and X1 are tried and X2 is taken and recorded.
		while(genCodeSet.contains(newCode)){
			newCode = iniCode+index;
			index++;
		}
		genCodeSet.add(newCode);
		newItem.setCode(newCode);
	}
	protected void readZCBFWF(SpecListing specListing, CostItem costItem) {
		ContractorCost cost = (ContractorCost)costItem;
		FlatCostTab flatCostTab = createOtherCostTab(specListing,"ZCBFWF",1);
		flatCostTab.setName("总承包服务费");
		if(cost.hasChildren()){
			HashSet<String> genCodeSet = new HashSet<String>();
			for (BaseItem item : cost.getChildren()) {
				FlatCalcCostItem newItem = readZCBFWFDetail(item);
				flatCostTab.add(newItem);
				genCode(genCodeSet, newItem, "");
				// The row whose name equals this fixed label has its base expression replaced by
				// JG and its code overwritten with ZCBJGCL. The code generated just before stays
				// in genCodeSet, so later rows still cannot reuse it.
				if("甲供材料".equals(newItem.getName())){
					newItem.setBaseExpression("JG");
					newItem.setCode("ZCBJGCL");
				}
			}
		}
		IAudit audit = cost.getAudit();
		tranceOtherCostAudit(flatCostTab, audit);
	}
	protected void readZLJ(SpecListing specListing,CostItem costItem){
		InterimCost cost = (InterimCost)costItem;
		FlatCostTab flatCostTab = createOtherCostTab(specListing,"ZLJE",0);
		flatCostTab.setName("暂列金额");
		if(cost.hasChildren()){
			HashSet<String> genCodeSet = new HashSet<String>();
			for (BaseItem item : cost.getChildren()) {
				FlatCalcCostItem newItem = readZLJDetail(item);
				flatCostTab.add(newItem);
				genCode(genCodeSet, newItem, "");
			}
		}
		IAudit audit = cost.getAudit();
		tranceOtherCostAudit(flatCostTab,audit);
	}
	/**
	 * The old code goes into the sequence number, not the code; genCode sets the code after this
	 * returns. Rate and default rate are fixed at 100, and the base expression is the old total
	 * formatted as text.
	 */
	protected FlatCalcCostItem readZYGCZGJDetail(BaseItem item) {
		ZYGCZGCostItem iItem = (ZYGCZGCostItem)item;
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		newItem.setSno(iItem.getCode());
		newItem.setName(iItem.getName());
		newItem.setUnits(iItem.getUnit());
		newItem.setRemark(iItem.getRemark());
		newItem.setDefaultRate(100);
		newItem.setWorkContent(iItem.getWorkContent());
		newItem.setRate(100);
		newItem.setBaseExpression(StringUtil.formatDoubleValue(iItem.getTotal()));
		newItem.setTotal(iItem.getTotal());
		IAudit audit = iItem.getAudit();
		tranceAudit(newItem, audit);
		return newItem;
	}
	protected FlatCalcCostItem readZCBFWFDetail(BaseItem item) {
		ContractorCostItem iItem = (ContractorCostItem)item;
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		newItem.setSno(iItem.getCode());
		newItem.setName(iItem.getName());
		newItem.setRemark(iItem.getRemark());
		newItem.setWorkContent(iItem.getServiceInfo());
		// The old rate is multiplied by 100, so 0.05 becomes 5. Unlike the other two detail
		// readers, the base expression here comes from getValue rather than the total.
		newItem.setRate(iItem.getRate()*100);
		newItem.setDefaultRate(iItem.getRate()*100);
		newItem.setBaseExpression(StringUtil.formatDoubleValue(iItem.getValue()));
		newItem.setTotal(iItem.getTotal());
		IAudit audit = iItem.getAudit();
		tranceAudit(newItem, audit);
		return newItem;
	}
	protected FlatCalcCostItem readZLJDetail(BaseItem item) {
		InterimCostItem iItem = (InterimCostItem)item;
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		newItem.setSno(iItem.getCode());
		newItem.setName(iItem.getName());
		newItem.setUnits(iItem.getUnit());
		newItem.setRemark(iItem.getRemark());
		newItem.setRate(100);
		newItem.setDefaultRate(100);
		newItem.setBaseExpression(StringUtil.formatDoubleValue(iItem.getTotal()));
		newItem.setTotal(iItem.getTotal());
		IAudit audit = iItem.getAudit();
		tranceAudit(newItem, audit);
		return newItem;
	}
	protected void tranceAudit(CostItem item, IAudit audit) {
		// Only a BaseAudit is converted; for any other value, including null, setAudit is never
		// called on the item.
		if(audit instanceof BaseAudit){
			BaseAudit oldAudit = (BaseAudit)audit;
			// The cast requires that createAudit for FlatCalcCostItem returns a
			// NormalCalcCostItemAudit, otherwise a ClassCastException ends the migration.
			NormalCalcCostItemAudit fAudit = (NormalCalcCostItemAudit)CostAuditManager.getInstance().createAudit(FlatCalcCostItem.class);
			ValueSet resultValueSet = oldAudit.getResultValueSet();
			IValueSet valueSet = oldAudit.getValueSet();
			double total = oldAudit.getAuditTotal();
			// The audited total is used as base, expression and total with a rate of 100. For
			// example, an old audit total of 1500 gives base 1500, expression 1500 as text and
			// total 1500.
			fAudit.setAuditRate(100);
			fAudit.setAuditBaseValue(total);
			fAudit.setAuditBaseExpr(StringUtil.formatDoubleValue(total));
			fAudit.setAuditTotal(total);
			// Both old value sets are merged by addTo into the matching sets of the new audit.
			valueSet.addTo(fAudit.getValueSet());
			resultValueSet.addTo(fAudit.getResultValueSet());
			item.setAudit(fAudit);
		}
	}
	protected void tranceOtherCostAudit(CostTab costTab,IAudit audit){
		if(audit instanceof BaseAudit){
			BaseAudit oldAudit = (BaseAudit)audit;
			CostTabAudit cAudit = (CostTabAudit)CostAuditManager.getInstance().createAudit(FlatCostTab.class);
			cAudit.setAuditTotal(oldAudit.getAuditTotal());
			// The old value set and the old result value set are both added into the new audit's
			// result value set; the new audit's own value set receives nothing.
			oldAudit.getValueSet().addTo(cAudit.getResultValueSet());
			oldAudit.getResultValueSet().addTo(cAudit.getResultValueSet());
			costTab.setAudit(cAudit);
		}
	}
	protected FlatCostTab createOtherCostTab(SpecListing specListing,String code,int index){
		FlatCostTab flatCostTab = new FlatCostTab();
		flatCostTab.setCode(code);
		flatCostTab.setAllSumCode("");
		flatCostTab.setOwner(specListing);
		// Inserts at the given position (0, 1 or 2 from the three callers). List.add(int, E)
		// throws IndexOutOfBoundsException when the list holds fewer elements than that index.
		specListing.getCostTabList().add(index,flatCostTab);
		return flatCostTab;
	}
	private void updateListingNQuotaNo(Project project) {
		List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specs)) {
			return;
		}
		for (SpecListing specListing : specs) {
			// The objects named FX and CS are cast to GrpListing and StepCost, and an object of
			// another type under those names throws ClassCastException. genQuotaSNo returns early
			// for a null item.
			GrpListing grpListing = (GrpListing)specListing.getObjectByName("FX");
			StepCost stepCost = (StepCost)specListing.getObjectByName("CS");
			CalcUtil.genListingSno(grpListing);
			CalcUtil.genListingSno(stepCost);
			genQuotaSNo(grpListing);
			genQuotaSNo(stepCost);
		}
	}
	/**
	 * Only direct Listing children are visited, and deeper levels are not renumbered. Within each
	 * listing, Quota children are numbered from 1 and other children use no number, so children
	 * Quota, other, Quota become 1 and 2.
	 */
	private void genQuotaSNo(CostItem cItem) {
		if (cItem == null) {
			return;
		}
		List<BaseItem> children = cItem.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		for (BaseItem baseItem : children) {
			if (baseItem instanceof Listing) {
				if (baseItem.hasChildren()) {
					Listing listing = (Listing)baseItem;
					int sno = 1;
					for (BaseItem item : listing.getChildren()) {
						if (item instanceof Quota) {
							((Quota)item).setSno(sno++);
						}
					}
				}
			}
		}
	}
	private void updateListingNQuotaCnt(Project project) {
		List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specs)) {
			return;
		}
		for (SpecListing specListing : specs) {
			GrpListing grpListing = (GrpListing)specListing.getObjectByName("FX");
			StepCost stepCost = (StepCost)specListing.getObjectByName("CS");
			// Unit-cost projects first collect each root's items with getItems at level 0 and pass
			// them in; other projects use the spec-level count for each root.
			if (project.isUnitCost()) {
				List<CostItem> items = CalcUtil.getItems(grpListing, 0);
				CalcUtil.calcUnitListingNQuotaCnt(grpListing, items);
				items = CalcUtil.getItems(stepCost, 0);
				CalcUtil.calcUnitListingNQuotaCnt(stepCost, items);
			}
			else {
				CalcUtil.calcSpecListingNQuotaCnt(grpListing);
				CalcUtil.calcSpecListingNQuotaCnt(stepCost);
			}
		}
	}

}
