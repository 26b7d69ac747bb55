/*
 * Turns the user's selection in the listing grid or the cost-table grid into a named custom audit
 * variable. doAddParam first checks that the grid for the chosen type has a selection. Listing
 * rows are walked down to their listing models. Cost rows are split into whole cost tables and
 * single flat cost items, and are checked to lie in one cost table before the name dialog opens.
 * The chosen name, the items and their value sets then go to AuditParamComposite, which stores the
 * variable.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.audit.param.AddAuditParamDialog;
import com.drametia.mole.audit.param.AuditParamComposite;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.grid.GridItem;

public class AuditAnalyAddParamAction extends Action
{
	public static final String ADD_LISTING_PARAM="清单自定义变量";
	public static final String ADD_COST_PARAM="费用表自定义变量";

	private AuditAnalysisUtil util;
	private ListingAuditAnalysisComposite listingAnalysisComposite;
	private CostTabAuditAnalysisComposite costTabAnalysisComposite;
	private AuditParamComposite auditParamComposite;

	public AuditAnalyAddParamAction(AuditAnalysisUtil util, ListingAuditAnalysisComposite listingAnalysisComposite,
			CostTabAuditAnalysisComposite costTabAnalysisComposite, AuditParamComposite auditParamComposite) {
		super();
		this.util = util;
		this.listingAnalysisComposite = listingAnalysisComposite;
		this.costTabAnalysisComposite = costTabAnalysisComposite;
		this.auditParamComposite = auditParamComposite;
	}

	/**
	 * selectItem is only used on the cost path and is passed through as the selected item.
	 */
	public void run(String paramType, CostItem selectItem) {
		doAddParam(paramType,selectItem);
	}

	//添加自定义变量
	protected void doAddParam(String paramType, CostItem selectItem) {
		// paramType must equal one of the two constants; any other string does nothing.
		if(ADD_LISTING_PARAM.equals(paramType)) {
			GridItem[] selectItems = listingAnalysisComposite.getGrid().getSelection();
			if(CollectionUtil.isEmpty(selectItems)) {
				DialogAssistant.openInfomation("请选择要添加的清单！");
				return;
			}
			doAddListingParam();
		} else if(ADD_COST_PARAM.equals(paramType)) {
			GridItem[] selectItems = costTabAnalysisComposite.getGrid().getSelection();
			if(CollectionUtil.isEmpty(selectItems)) {
				DialogAssistant.openInfomation("请选择要添加的费用！");
				return;
			}
			doAddCostParam(selectItem);
		}
	}

	private void doAddCostParam(CostItem selectedItem) {
		List<String> costTabsCode=new ArrayList<String>();
		List<FlatCalcCostItem> costItems=new ArrayList<FlatCalcCostItem>();
		List<String> remarks=new ArrayList<String>();
		List<IValueSet> valueSets=new ArrayList<IValueSet>();

		// Collection and validation run before the name dialog, so an invalid selection shows its
		// message without asking for a name.
		if(!getCostTabValuSet(costTabsCode,costItems,valueSets,remarks)) return;

		//Dialog输入参数名字
		Project project = util.getProject();
		AddAuditParamDialog dialog = new AddAuditParamDialog(ShellUtils.getActiveShell(),project.getAuditAnalizer());
		int ok = dialog.open();
		if(ok!=Dialog.OK) return;

		String paramName = dialog.getParamName();

		// After validation, a non-empty costTabsCode means costItems was cleared, so a whole-table
		// selection always wins over single items.
		if(!CollectionUtil.isEmpty(costTabsCode)) {
			auditParamComposite.addCostTabAuditParamByCode(paramName,selectedItem,costTabsCode,valueSets);
		} else if(!CollectionUtil.isEmpty(costItems)) {
			auditParamComposite.addCostTabItemAuditParam(paramName,selectedItem,costItems,valueSets,remarks);
		}
	}

	//选择的清单合计汇总到一起
	private void doAddListingParam() {
		//Dialog输入参数名字
		Project project = util.getProject();
		AddAuditParamDialog dialog = new AddAuditParamDialog(ShellUtils.getActiveShell(),project.getAuditAnalizer());
		int ok = dialog.open();
		if(ok!=Dialog.OK) return;
		String paramName = dialog.getParamName();

		//选择的清单，汇总报表合价
		List<GridItem> selectItems = GridUtil.getSelectedItemsByUIOrder(listingAnalysisComposite.getGridTreeViewer());
		if(CollectionUtil.isEmpty(selectItems)) {
			return ;
		}

		List<IValueSet> valueSets=new ArrayList<IValueSet>();
		List<Listing> result=new ArrayList<Listing>();
		for (GridItem gridItem : selectItems) {
			AuditAnalysisModel model = (AuditAnalysisModel)gridItem.getData();
			collectListingValueSet(model,result,valueSets);
		}
		auditParamComposite.addListingAuditParam(paramName,result,valueSets);
	}

	/**
	 * Walks down from non-listing nodes until it reaches listing nodes, adding each listing and
	 * its model's value set at most once. A non-listing node with no children adds nothing.
	 */
	private void collectListingValueSet(AuditAnalysisModel model, List<Listing> listings, List<IValueSet> valueSets) {
		CostItem costItem = model.getAnalysisItem();
		if( !(costItem instanceof Listing) ) {
			List<AuditAnalysisModel> children=model.getChildrenByClass(AuditAnalysisModel.class);
			if(CollectionUtil.isEmpty(children)) {
				return;
			}
			for (AuditAnalysisModel child : children) {
				collectListingValueSet(child,listings,valueSets);
			}
			return;
		}
		Listing listing=(Listing)costItem;
		// The contains checks stop a listing from being added twice when both a parent row and its
		// own child row are selected.
		if(!listings.contains(listing)) {
			listings.add(listing);
		}
		ValueSet valueSet = model.getValueSet();
		if(!valueSets.contains(valueSet)) {
			valueSets.add(valueSet);
		}
	}

	//选择的费用汇总到一起,费用必须在同一方案内；
	//也有可能在多个费用表，单都在同一个小项工程内
	private boolean getCostTabValuSet(List<String> costTabsCode, List<FlatCalcCostItem> costItems, List<IValueSet> valueSets, List<String> remarks) {
		//选择费用，取值报表合计
		List<GridItem> selectItems = GridUtil.getSelectedItemsByUIOrder(costTabAnalysisComposite.getGridTreeViewer());
		if(CollectionUtil.isEmpty(selectItems)) {
			return false;
		}
		List<CostTab> costTabs = new ArrayList<CostTab>();
		Set<CostTab> ownerCostTab = new HashSet<CostTab>();

		List<IValueSet> costItemValueSets=new ArrayList<IValueSet>();
		for (GridItem gridItem : selectItems) {
			AuditAnalysisModel model = (AuditAnalysisModel)gridItem.getData();
			CostItem costItem = model.getAnalysisItem();
			// Any row whose item is not a FlatCalcCostItem is treated as a whole cost table. Its
			// name is recorded as the table code, and the owner table of its first child stands
			// for the table. That first child must wrap a FlatCalcCostItem for the cast to work.
			if( !(costItem instanceof FlatCalcCostItem) ) {
				costTabsCode.add(model.getName());
				List<AuditAnalysisModel> models = model.getChildrenByClass(AuditAnalysisModel.class);
				if(!CollectionUtil.isEmpty(models)) {
					FlatCalcCostItem calcItm = (FlatCalcCostItem)(models.get(0)).getAnalysisItem();
					costTabs.add(calcItm.getOwnerCostTab());
				}
				//记录所有费用表的合计
				IValueSet valueSet = model.getValueSet();
				if(!valueSets.contains(valueSet)) {
					valueSets.add(valueSet);
				}
				continue;
			}
			FlatCalcCostItem calcItm=(FlatCalcCostItem)costItem;
			// The set gathers the distinct owner tables of the single items that were picked.
			ownerCostTab.add(calcItm.getOwnerCostTab());
			costItems.add(calcItm);

			IValueSet valueSet = model.getValueSet();
			if(!costItemValueSets.contains(valueSet)) {
				costItemValueSets.add(valueSet);
			}
			//获取备注；
			remarks.add(model.getRemark());
		}
		//检查这些费用，在否一同一费用表
		return validateCostParam(ownerCostTab,costTabs,costItems,costItemValueSets,valueSets,costTabsCode);
	}

	/**
	 * With no whole table resolved, all single items must share one owner table, and they cannot
	 * be mixed with a table row that had no children. With tables resolved, each item's owner must
	 * be one of them. For example, picking table A together with an item from table B is rejected.
	 * On success, either the table totals are kept or the item value sets replace them.
	 */
	private boolean validateCostParam(Set<CostTab> ownerCostTab,List<CostTab> costTabs,List<FlatCalcCostItem> costItems,
			List<IValueSet> costItemValueSets,List<IValueSet> valueSets,List<String> costTabsCode) {
		String msg="费用不在同一费用表里，不能自定义变量。";
		if(CollectionUtil.isEmpty(costTabs)) {
			if(ownerCostTab.size()>1) {
				DialogAssistant.openInfomation(msg);
				return false;
			}
			if(!CollectionUtil.isEmpty(costTabsCode)&&!CollectionUtil.isEmpty(ownerCostTab) ) {
				DialogAssistant.openInfomation(msg);
				return false;
			}
		} else if(!CollectionUtil.isEmpty(ownerCostTab)) {
			for (CostTab costTab : ownerCostTab) {
				if(!costTabs.contains(costTab)) {
					DialogAssistant.openInfomation(msg);
					return false;
				}
			}
		}
		//如果选里费用表，则只保留费用表即可
		if(!CollectionUtil.isEmpty(costTabsCode)) {
			costItems.clear();
			return true;
		}
		// When only items were picked, valueSets is empty here and is filled with the items' value
		// sets, with duplicates removed.
		valueSets.clear();
		valueSets.addAll(costItemValueSets);

		return true;
	}

}
