/*
 * Combines the same-coded cost tab from several spec listings into one tab. Each listing's tab is
 * fetched as a clone, and its FlatCalcCostItem children are rebuilt into TreeNode lists by
 * CostTabDataSourceHelper.costTab2Tree. mergeItems then folds those lists together pairwise. Items
 * with equal code and name (name ignored for sum items), and equal rate unless differing rates may
 * merge, are summed. Items that match only on code are placed right after their match, and the
 * rest are appended. Tab totals, audit totals and four extended-property totals are added as each
 * listing is folded in, and the first tab found is finally cleared and refilled depth-first from
 * the merged trees.
 */
package com.drametia.mole.reportctrl.datasource.help;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 费用项目合并工具类<br>
 * 将受各种因素影响的子费用项目合并处理
 */
public class CostTabMergeUtil {

	/**
	 * 合并解算后的项目中的指定分摊项目(费用项目),
	 * 合并模式为"相同项合并且相似项相邻"
	 *
	 * @param unitProject 解算后的单位将工程
	 * @param costTabCode 费用项目的code
	 * @return 合并后的费用项目
	 */
    public static CostTab mergeCostTabs(UnitProject unitProject, String costTabCode) {
        // Returns null for a missing project or an empty code before any lookup is made.
        if ((unitProject == null) || StringUtil.isEmpty(costTabCode)) {
            return null;
        }
        // Only the SpecListing children take part; their list order decides which tab becomes the
        // base and the order in which items are merged.
        List<SpecListing> specListings = unitProject.getChildrenByClass(SpecListing.class);
        return mergeCostTabs(specListings, costTabCode);
    }
	
	/**
	 * 合并多个项目中的指定分摊项目(费用项目),
	 * 合并模式为"相同项合并且相似项相邻"
	 *
	 * @param specListings 专业项目数组
	 * @param costTabCode 费用项目的code
	 * @return 合并后的费用项目
	 */
	public static CostTab mergeCostTabs(List<SpecListing> specListings, String costTabCode) {
		// The rate mode comes from CostTabDataSourceHelper.isMergeDifRate rather than from the
		// caller.
		return mergeCostTabs(specListings, costTabCode,
				CostTabDataSourceHelper.isMergeDifRate());
	}
	
	/**
	 * 合并多个项目中的指定分摊项目(费用项目)
	 *
	 * @param specListings 专业项目数组
	 * @param costTabCode 费用项目的code
	 * @param isMergeDifRate 是否合并费率不等的项目
	 * @return 合并后的费用项目
	 */
	public static CostTab mergeCostTabs(List<SpecListing> specListings, 
			String costTabCode, boolean isMergeDifRate) {
		if (CollectionUtil.isEmpty(specListings)) {
			return null;
		}
		int start = 0;
		SpecListing curSpecListing = specListings.get(0);
		// 第一个费用项目被原样保存
		CostTab curCostTab = getCostTabByCode(curSpecListing, costTabCode);
		// Skips leading listings without the tab. For example, with three listings where only
		// indexes 1 and 2 have it, start ends at 1 and the merge loop begins at 2. If no listing
		// has the tab, null is returned.
		while ((curCostTab == null) && (++start < specListings.size())) {
			curSpecListing = specListings.get(start);
			curCostTab = getCostTabByCode(curSpecListing, costTabCode);
		}
		if (curCostTab == null) {
			return null;
		}
		// 展开每个项节点到List中,简化合并操作
		List<FlatCalcCostItem> curChildren = curCostTab.getChildrenByClass(FlatCalcCostItem.class);
		// The result is a list of TreeNode roots, each holding a FlatCalcCostItem as data and
		// possibly children; this list is the running merge result.
		List<TreeNode> baseCalcCostItems = CostTabDataSourceHelper.costTab2Tree(curChildren);
		// 合并其它项目中相应的费用项目
		for (int i = start + 1; i < specListings.size(); i++) {
			CostTab insertCostTab = getCostTabByCode(specListings.get(i), costTabCode);
			// A listing without this tab is skipped. Only the first listing with this tab supplies the base tab.
			if (insertCostTab == null) {
				continue;
			}
			// 展开每个项节点到List中,简化合并操作
			List<FlatCalcCostItem> insertChildren = insertCostTab
					.getChildrenByClass(FlatCalcCostItem.class);
			List<TreeNode> insertItems = CostTabDataSourceHelper.costTab2Tree(insertChildren);
			// mergeItems returns a new list, but same items are summed into the base nodes'
			// FlatCalcCostItem objects, so those objects change in place.
			baseCalcCostItems = mergeItems(baseCalcCostItems, insertItems, isMergeDifRate);
			// 将insertCostTab的各种金额属性汇总
			mergeCostTab(curCostTab, insertCostTab);// 自定义属性的合并
			// Runs inside the loop, while curCostTab still holds its original items, because it
			// looks items up by code in curCostTab and the tab is cleared only after the loop.
			mergeExtendProp(curCostTab, insertCostTab);
		}
		// 清空已经合并的费用项目
		curCostTab.clear();
		//将合并后的项目还原回费用项目中
		addCostTabByFlat(curCostTab, baseCalcCostItems, 1);
		return curCostTab;
	}
	
	/**
	 * 合并费用的扩展属性, 部分属性采取加法合并
	 *
	 * @param curCostTab 当前的费用子项
	 * @param insertCostTab 需要合并的费用子项
	 */
	private static void mergeExtendProp(CostTab curCostTab, CostTab insertCostTab) {
		// Items are matched by code against curCostTab; only pairs whose PPROGRESS_SETTLEMENT
		// objects are both non-empty are summed.
		List<BaseItem> insertBaseItems = insertCostTab.getChildren();
		if (CollectionUtil.isEmpty(insertBaseItems)) {
			return;
		}
		// 合计字段处理 计算
		List<String> keys = new ArrayList<String>();
		keys.add("监理_TOTAL");
		keys.add("PS_TOTAL");
		keys.add("HT_TOTAL");
		keys.add("建设单位_TOTAL");
		for (BaseItem insertBaseItem : insertBaseItems) {
			CostItem costItem = (FlatCalcCostItem)insertBaseItem;
			BaseItem baseItem = curCostTab.getItemByCode(costItem.getCode());
			if (baseItem == null) {
				continue;
			}
			JSONObject extendProp = baseItem.getExtendProp("PPROGRESS_SETTLEMENT");
			JSONObject insertExtendProps = insertBaseItem.getExtendProp("PPROGRESS_SETTLEMENT");
			if ((extendProp == null) || extendProp.isEmpty() 
					|| (insertExtendProps == null) 
					|| insertExtendProps.isEmpty()){
				continue;
			}
			for (String key : keys) {
				if (insertExtendProps.containsKey(key)) {
					// A key missing from the current object reads as 0 through fastjson
					// getDoubleValue, so 0 + 12.5 stores 12.5; keys missing from the insert object
					// are left alone.
					extendProp.put(key, 
							extendProp.getDoubleValue(key) + insertExtendProps.getDoubleValue(key));
				}
			}
		}
	}
	
	/**
	 * 将两个费用项目进行汇总,并填充到curCostTab中
	 *
	 * @param curCostTab 当前的费用子项目
	 * @param insertCostTab 用于合并的费用子项
	 */
	private static void mergeCostTab(CostTab curCostTab, CostTab insertCostTab) {
		// The total is always summed; the audit total is summed only when both tabs carry a
		// BaseAudit, otherwise the current audit stays unchanged.
		curCostTab.setTotal(curCostTab.getTotal() + insertCostTab.getTotal());
		IAudit audit = curCostTab.getAudit();		
		if (!(audit instanceof BaseAudit)){
			return;
		}
		BaseAudit curAudit = (BaseAudit)audit;
		IAudit insertAudit = insertCostTab.getAudit();
		if (insertAudit instanceof BaseAudit) {
			curAudit.setAuditTotal(curAudit.getAuditTotal() 
					+ ((BaseAudit)insertAudit).getAuditTotal());
		}
	}

	/**
	 * 递归地添加扁平转树型的费用项目
	 *
	 * @param costTab 费用项目
	 * @param items 需要添加的当前层级的子项
	 * @param level 当前节点的层级号
	 */
	private static void addCostTabByFlat(CostTab costTab, List<TreeNode> items, int level){
		if (CollectionUtil.isEmpty(items)){
			return;
		}
		// Pre-order walk: each node is added before its children, and children get level + 1, so a
		// root with one child yields parent at level 1, then child at level 2.
		for (TreeNode item : items){
			FlatCalcCostItem calcCostItem = getCalcCostItem(item);
			calcCostItem.setLevel(level);
			costTab.add(calcCostItem);
			addCostTabByFlat(costTab, item.getChildren(), level + 1);
		}
	}

	/**
	 * 合并两组费用项目
	 *
	 * @param curItems 当前的费用项目集合
	 * @param insertItems 用于合并的费用项目集合
	 * @param isMergeDifRate 是否合并费率不等的费用项
	 * @return 合并后的费用项目
	 */
	private static List<TreeNode> mergeItems(List<TreeNode> curItems,
			List<TreeNode> insertItems, boolean isMergeDifRate) {
		// 记录合并后的新数据
		List<TreeNode> newItems = new ArrayList<TreeNode>();
		// An empty current list yields a copy of insertItems unchanged.
		if (CollectionUtil.isEmpty(curItems)) {
			newItems.addAll(insertItems);
			return newItems;
		}
		newItems.addAll(curItems);
		/* 遍历insertItems中的CalcCostItem, 将含有相同CalcCostItem的部分处理
		 * 合并后,存在node直接从insertItems删除 */
		for (Iterator<TreeNode> iterator = insertItems.iterator(); iterator.hasNext();) {
			TreeNode insertItem = iterator.next();
			// 处理相同节点的合并
			if (handlingSameItem(insertItem, newItems, isMergeDifRate)) {
				iterator.remove();
				continue;// 处理相同节点后,不再处理相似节点
			}
			// 处理相似节点的合并
			if (handlingSimilaItem(insertItem, newItems)){
				iterator.remove();
			}
		}
		if (CollectionUtil.isEmpty(insertItems)){
			return newItems;
		}
		// Nodes that matched nothing go to the end in their original order.
		newItems.addAll(insertItems);
		return newItems;
	}

	/**
	 * 处理相似费用项的合并操作, 处理代码相同的项
	 *
	 * @param insertItem 需要插入的费用项目
	 * @param newItems 合并后的新数存放处
	 * @return 是否包含做过合并操作
	 */
	private static boolean handlingSimilaItem(TreeNode insertItem, List<TreeNode> newItems){
		TreeNode findItem = null;
		// The first node with an equal code wins, and the insert node goes right after the
		// position indexOf reports for it, which keeps same-code items adjacent.
		for (TreeNode curItem : newItems) {//查找符合相似条件的项
			if (similarItem(curItem, insertItem)){
				findItem = curItem;
				break;
			}
		}
		if (findItem == null){
			return false;
		}
		// 插入到此节点之后
		newItems.add(newItems.indexOf(findItem) + 1, insertItem);
		return true;
	}

	/**
	 * 处理合并相同费用项, 处理完成后不再处理相似项
	 *
	 * @param insertItem 需要插入的费用项目
	 * @param newItems 合并后的新数存放处
	 * @param isMergeDifRate 是否合并费率不等的费用项
	 * @return 是否包含做过合并操作
	 */
	private static boolean handlingSameItem(TreeNode insertItem,
			List<TreeNode> newItems, boolean isMergeDifRate) {
		TreeNode findItem = null;
		for (TreeNode curItem : newItems) {//查找符合相同条件的项
			if (!sameItem(curItem, insertItem)){
				continue;
			}
			// When differing rates may merge, the first same item is taken. Otherwise only a same
			// item whose rate sameDouble7e reports equal qualifies, so rates 3 and 3.5 move on to
			// the next candidate.
			if (isMergeDifRate){
				findItem = curItem;
				break;
			}
			//可同时满足设置下不合并费率不相等的项
			if (NumberUtil.sameDouble7e(getCalcCostItem(curItem).getRate(), 
					getCalcCostItem(insertItem).getRate())){
				findItem = curItem;
				break;
			}
		}
		if (findItem == null) {
			return false;
		}
		mergeSameItem(findItem, insertItem, newItems, isMergeDifRate);
		return true;
	}
	
	/**
	 * 合并相同的项,curItem和insertItem具有相同的code,并且name也一样
	 * 合并操作采用加法合并(金额和基础值), 费率不相等的时候有不同的处理方法.
	 * 注意：假设curItem和insertItem的子项也是相同的(子项code相同)
	 *
	 * @param curItem 合并后新增项的存储容器
	 * @param insertItem 需要合并的费用项
	 * @param newItems 合并后的存储容器
	 * @param isMergeDifRate 指定是否合并费率不相等的项
	 */
	private static void mergeSameItem(TreeNode curItem, TreeNode insertItem,
			List<TreeNode> newItems, boolean isMergeDifRate) {
		FlatCalcCostItem curCalcCostItem = getCalcCostItem(curItem);
		FlatCalcCostItem insertCalcCostItem = getCalcCostItem(insertItem);
		boolean sameRate = NumberUtil.sameDouble7e(curCalcCostItem.getRate(), 
				insertCalcCostItem.getRate());
		// When called from handlingSameItem with isMergeDifRate false, the rates already match, so
		// this branch is not taken there.
		if (!sameRate && !isMergeDifRate){//不能合并的项,将其插入到此节点之后
			newItems.add(newItems.indexOf(curItem) + 1, insertItem);
			return;
		}
		//可以合并的项
		curCalcCostItem.setTotal(curCalcCostItem.getTotal() + insertCalcCostItem.getTotal());
		curCalcCostItem.setCtrlTotal(curCalcCostItem.getCtrlTotal()
				+ insertCalcCostItem.getCtrlTotal());
		// 金额审计数据
		IAudit curAudit = curCalcCostItem.getAudit();
		// The audit total is added only when both items carry a BaseAudit.
		if (curAudit instanceof BaseAudit) {
			double curAuditTotal = ((BaseAudit)curAudit).getAuditTotal();
			IAudit insertAudit = insertCalcCostItem.getAudit();
			double insertAuditTotal = 0;
			if (insertAudit instanceof BaseAudit) {
				insertAuditTotal = ((BaseAudit)insertAudit).getAuditTotal();
				((BaseAudit)curAudit).setAuditTotal(curAuditTotal + insertAuditTotal);
			}
		}
		// 基础值和参数值的操作(sameRate为false时的费率计算在其后进行)
		curCalcCostItem.getBase().setValue(
				curCalcCostItem.getBaseValue() + insertCalcCostItem.getBaseValue());
		// With differing rates, the rate is rederived from the summed values. Totals 30 and 50 on
		// bases 1000 and 1000 give 80*100/2000 = 4.0 through calcRate; the base was already summed
		// in the step above.
		if (!sameRate) {
			//不相等费率下,由金额与基础值重新计算费率
			curCalcCostItem.onlySetRate(calcRate(curCalcCostItem.getTotal(),
					curCalcCostItem.getBaseValue()));
		}
		//合并子项
		List<TreeNode> insertChildren = insertItem.getChildren();
		// Children are merged recursively with the same rules, under the parent that received the
		// sums.
		if (!CollectionUtil.isEmpty(insertChildren)){
			mergeChildren(curItem, insertChildren, isMergeDifRate);
		}
	}
	
	/**
	 * 合并同名项的子项,合并规则同父级合并
	 *
	 * @param curItem 新的父级节点,需要合并的目的地址
	 * @param insertChildren 需要插入的子项
	 * @param isMergeDifRate 当子项费率不相等时,是否使其合并
	 */
	private static void mergeChildren(TreeNode curItem, 
			List<TreeNode> insertChildren, boolean isMergeDifRate) {
		//合并子项
		List<TreeNode> curChildren = curItem.getChildren();// 有可能为空
		// curChildren may be null or empty; mergeItems then returns a copy of insertChildren.
		List<TreeNode> newItems = mergeItems(curChildren, insertChildren, isMergeDifRate);
		if (CollectionUtil.isEmpty(newItems)){
			return;
		}
		// A node without children gets the new list attached; otherwise its existing list object
		// is refilled in place.
		if (CollectionUtil.isEmpty(curChildren)) {
			//其父级节点不存子项
			curItem.setChildren(newItems);
			return;
		}
		//子项列表中存在子项,清空列表填入新产生的子项
		curChildren.clear();
		curChildren.addAll(newItems);
	}
	
	/**
	 * 计算费率
	 *
	 * @param total 费用金额
	 * @param baseValue 基础值
	 * @return 费率
	 */
	private static double calcRate(double total, double baseValue) {
		// A zero base returns 0 instead of dividing. Otherwise the result is a percentage rounded
		// to 3 decimals: total 12.5 on base 400 gives 3.125.
		if (NumberUtil.doubleIsZero(baseValue)) {
			return 0;
		}
		return FuncMath.roundFloatTo(total*100/baseValue, 3);
	}

	/**
	 * 比较curItem和insertItem是否相似:
	 * 两者具有相同的代码
	 *
	 * @param curItem 需要比较的某一项
	 * @param insertItem 需要新插入的项
	 * @return 两个费用项的比较结果
	 */
	private static boolean similarItem(TreeNode curItem, TreeNode insertItem) {
		FlatCalcCostItem curCalcCostItem = getCalcCostItem(curItem);
		FlatCalcCostItem insertCalcCostItem = getCalcCostItem(insertItem);
		// Uses sameStr for the code, while sameItem compares codes with sameStrNoTrim.
		return StringUtil.sameStr(curCalcCostItem.getCode(), insertCalcCostItem.getCode());
	}
	
	/**
	 * 是否汇总项
	 *
	 * @param cItem 费用项
	 * @return 是或否
	 */
	private static boolean isSumItem(CalcCostItem cItem) {
		// An item with no owner tab is never treated as a sum item.
		CostTab costTab = cItem.getOwnerCostTab();
		if (costTab == null){
			return false;
		}
		return costTab.isSumItem(cItem);
	}
	
	/**
	 * 比较curItem和insertItem代码和名称是否完全相同
	 *
	 * @param curItem 需要比较的某一项
	 * @param insertItem 需要新插入的项
	 * @return 两个费用内容是否相同
	 */
	private static boolean sameItem(TreeNode curItem, TreeNode insertItem){
		FlatCalcCostItem curCalcCostItem = getCalcCostItem(curItem);
		FlatCalcCostItem insertCalcCostItem = getCalcCostItem(insertItem);
		boolean result = StringUtil.sameStrNoTrim(
				curCalcCostItem.getCode(), insertCalcCostItem.getCode());
		// Only curItem's sum status is checked, so whether names are compared depends on the
		// current item alone.
		if (result && !isSumItem(curCalcCostItem)){// 汇总项不比较名称
			result &= StringUtil.sameStr(
					curCalcCostItem.getName(), insertCalcCostItem.getName());
		}
		return result;
	}

	/**
	 * 根据费用项目代码获取专业项目中相应费用项目的克隆
	 *
	 * @param specListing 需要查询的专业单项
	 * @param costTabCode 费用项目的代码(编号)
	 * @return 指定的专业项目中的指定费用项目
	 */
    private static CostTab getCostTabByCode(SpecListing specListing, String costTabCode) {
        CostTab srcCostTab = null;
        // For the CS code, the tab is read from the StepCost object stored under that name instead
        // of through the listing's code lookup.
        if ("CS".equals(costTabCode)) {
            StepCost stepCost = (StepCost)specListing.getObjectByName("CS");
            srcCostTab = stepCost.getCostTab();
        } else {
        	srcCostTab = specListing.getCostTabByCode(costTabCode);
        }
        if (srcCostTab == null) {
            return null;
        }
        // 克隆一下
        CostTab result = CostTabAssembler.cloneCostTab(srcCostTab);
        // If cloning the audit throws CloneNotSupportedException, the result keeps whatever audit
        // cloneCostTab gave it.
        try {
			// 审计数据的克隆
			IAudit srcAudit = srcCostTab.getAudit();
	        if (srcAudit != null) {
	            result.setAudit(srcAudit.clone());
	        }
        } catch (CloneNotSupportedException ignore) {}
        return result;
    }

	/**
	 * 根据树节点获取费用项
	 *
	 * @param treeNode 树节点对象
	 * @return 费用项
	 */
	private static FlatCalcCostItem getCalcCostItem(TreeNode treeNode) {
		 // Every tree node in this merge is expected to carry a FlatCalcCostItem as data.
		 return (FlatCalcCostItem)treeNode.getData();
	}
}
