/*
 * Base for report data sources whose rows are the entries of one cost table, chosen by the code
 * that subclasses return from getCostTabCode. It resolves the print owner to its spec listings.
 * One listing's table is passed through CostTabAssembler.cloneCostTab, while several are merged by
 * CostTabMergeUtil. The result becomes curCostTab, and its children become the rows. The rows are
 * filtered with flat fee-code handling, and resetSumItem keeps exactly one sum row, identified by
 * getSumCode, whose totals come from the level-one rows or from the cost table.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.mole.datasource.dataview.CostTabGetterDataViewer;
import com.drametia.mole.reportctrl.datasource.help.CostTabDataSourceHelper;
import com.drametia.mole.reportctrl.datasource.help.CostTabMergeUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractCostTabDataViewJRDataSource extends DataViewJRDataSource
{
	/**
	 * Table the current rows came from; buildDatas sets it, and resetSumItem reads its total and
	 * audit, so it must be built first.
	 */
	protected CostTab curCostTab;

	public AbstractCostTabDataViewJRDataSource(Object owner)
	{
		super(owner);
		// Both calculated item kinds are read through the cost-table getter viewer, and field
		// names come from the costTabDataDict mapping.
		this.registDataViewer(CalcCostItem.class, new CostTabGetterDataViewer());
		this.registDataViewer(FlatCalcCostItem.class, new CostTabGetterDataViewer());
		this.setFiledNameMap("costTabDataDict");
	}

	public abstract String getCostTabCode();

	@Override
	public void buildDatas(Object owner)
	{
		List<SpecListing> allSpecListings = this.getAllSpecListings(owner);
		if (CollectionUtil.isEmpty(allSpecListings))
		{
			return;
		}
		// This is reached only when listings exist. With none, the method returns before this
		// line, so an earlier curCostTab and earlier rows stay in place.
		this.curCostTab = null;
		if (allSpecListings.size() == 1)
		{
			SpecListing curListing = allSpecListings.get(0);
			CostTab curCostTab = this.getCostTab(curListing);
			curCostTab = CostTabAssembler.cloneCostTab(curCostTab);
			this.curCostTab = curCostTab;
		} else
		{
			// With several listings, their tables for this code are merged into one table, so each
			// fee line shows the combined amount.
			this.curCostTab = CostTabMergeUtil.mergeCostTabs(allSpecListings, this.getCostTabCode());
		}
		if (this.curCostTab == null)
		{
			return;
		}
		List<?> costItems = this.curCostTab.getChildren();
		this.datas = costItems;
	}

	/**
	 * Runs the superclass filter first, then lets CostTabDataSourceHelper.autoFeeCodeByFlat work
	 * on the surviving rows; empty or null results skip that step.
	 */
	protected List<?> doDataFilter(List<?> datas)
	{
		datas = super.doDataFilter(datas);
		if (CollectionUtil.isEmpty(datas))
		{
			return datas;
		}
		CostTabDataSourceHelper.autoFeeCodeByFlat((List) datas);
		return datas;
	}

	/**
	 * 获取当前清单
	 */
	public List<SpecListing> getAllSpecListings(Object owner)
	{
		if (!(owner instanceof CostItem))
		{
			return null;
		}
		CostItem curOwner = this.getPrintOwner((CostItem) owner);
		if (curOwner instanceof SpecListing)
		{
			return CollectionUtil.createList((SpecListing) curOwner);
		}
		if (curOwner instanceof Project || curOwner instanceof SubProject || curOwner instanceof UnitProject)
		{
			return curOwner.getChildrenByClass(SpecListing.class);
		}
		SpecListing specListing = (SpecListing) curOwner.getOwnerByClass(SpecListing.class);
		return specListing == null ? null : CollectionUtil.createList(specListing);
	}

	protected CostTab getCostTab(SpecListing spec)
	{
		return spec.getCostTabByCode(this.getCostTabCode());
	}

	public Map<String, Object> getParamaters()
	{
		return null;
	}

	/**
	 * Assumes the rows are FlatCalcCostItems. With no sum row, a new one is appended whose totals
	 * are the sum of the level-one rows, and the method stops there. With an existing one, its
	 * expression is rebuilt from its code expression over the current rows. A total of zero or
	 * less is then replaced by the cost table's total, and the table's audit total is copied over
	 * when both audits are BaseAudit.
	 */
	protected void resetSumItem()
	{
		List<FlatCalcCostItem> items = (List<FlatCalcCostItem>) this.datas;
		FlatCalcCostItem sumItem = filterOtherSumItem(items);
		if (sumItem == null)
		{
			sumItem = newSumItem();
			items.add(sumItem);
			return;
		} else
		{
			String codeExpr = ExpressionFormat.formatExpression(sumItem, ExpressionFormat.FormatType.CODE);
			sumItem.onlySetBaseExpression(CostTabDataSourceHelper.reBuildCostTabSumExpr(codeExpr, items));
		}
		// 合计为0时直接使用费用表的合计值
		if (sumItem.getTotal() <= 0) {
			sumItem.setTotal(curCostTab.getTotal());
		}
		IAudit sumItemAudit = sumItem.getAudit();
		IAudit costTabAudit = this.curCostTab.getAudit();
		if (sumItemAudit instanceof BaseAudit && costTabAudit instanceof BaseAudit)
		{
			((BaseAudit) sumItemAudit).setAuditTotal(((BaseAudit) costTabAudit).getAuditTotal());
		}
	}

	/**
	 * The new sum row gets a BaseAudit marked as calculated, so its audit total can accumulate
	 * with the row totals.
	 */
	private FlatCalcCostItem newSumItem()
	{
		FlatCalcCostItem sumItem = new FlatCalcCostItem();
		sumItem.setCode(this.getSumCode());
		BaseAudit audit = new BaseAudit();
		sumItem.setAudit(audit);
		audit.setCalced(true);
		resetSumItemToTal(sumItem);
		return sumItem;
	}

	private void resetSumItemToTal(FlatCalcCostItem sumItem)
	{
		if (CollectionUtil.isEmpty(this.datas))
		{
			return;
		}
		for (Object item : this.datas)
		{
			if (!(item instanceof FlatCalcCostItem))
			{
				continue;
			}
			updateSumItenTotal(sumItem, (FlatCalcCostItem) item);
		}
	}

	/**
	 * Only level-one rows count, so nested fee lines are not added twice. For example, level-one
	 * totals of 100 and 50 plus a level-two row of 30 give 150. The audit total accumulates only
	 * when both audits are BaseAudit.
	 */
	public static void updateSumItenTotal(FlatCalcCostItem sumItem, FlatCalcCostItem item)
	{
		// 费用汇总只计算最外层的清单费用合计
		if (item.getLevel() != 1)
		{
			return;
		}
		sumItem.setTotal(sumItem.getTotal() + item.getTotal());
		IAudit audit = sumItem.getAudit();
		if (!(audit instanceof BaseAudit))
		{
			return;
		}
		BaseAudit curAudit = (BaseAudit) audit;
		IAudit insertAudit = item.getAudit();
		if (insertAudit instanceof BaseAudit)
		{
			curAudit.setAuditTotal(curAudit.getAuditTotal() + ((BaseAudit) insertAudit).getAuditTotal());
		}

	}

	/**
	 * Collects the rows whose code equals getSumCode. Every match after the first is removed from
	 * the passed list, which is changed in place, and the first match is returned. With no match
	 * it returns null.
	 */
	protected FlatCalcCostItem filterOtherSumItem(List<FlatCalcCostItem> items)
	{
		List<FlatCalcCostItem> sumItems = new ArrayList<FlatCalcCostItem>();
		for (FlatCalcCostItem item : items)
		{
			if (StringUtil.sameStr(item.getCode(), this.getSumCode()))
			{
				sumItems.add(item);
			}
		}
		if (CollectionUtil.isEmpty(sumItems))
		{
			return null;
		}
		if (sumItems.size() == 1)
		{
			return sumItems.get(0);
		}
		//只保留一条数据
		for (int i = 1; i < sumItems.size(); i++)
		{
			items.remove(sumItems.get(i));
		}
		return sumItems.get(0);
	}

	/**
	 * Code that marks the sum row; filterOtherSumItem and newSumItem both match or assign it, so
	 * changing it changes which row is treated as the sum.
	 */
	protected String getSumCode()
	{
		return "";
	}

}
