/*
 * Calculates a spec listing's QT, ZLJE, ZCBFWF and ZYGCZGJ cost tables on copies made with clone.
 * The constructor clones the four tables once, sets each clone's direct children to be owned by
 * it, and zeroes the rate of calculated rows other than the three summary rows and rows with a
 * numeric base. afterCalc calculates the copies with this item as context, stores three of the
 * totals under their table codes and merges every table's result values into this item's result
 * set. findItemByCode searches the copies, and both precision methods delegate to the spec
 * listing.
 */
package com.drametia.mole.zbxm.calc;

import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CostTabCalcItem extends CostItem implements ICostTabPrecisionCtrl {

    private SpecListing specListing;
    /**
     * Each of the four copies is null when the listing has no table with that code or cloning
     * fails, and every method that reads them checks for null.
     */
    private CostTab qtxmCostTab;
    private CostTab zljeCostTab;
    private CostTab zcbfwfCostTab;
    private CostTab zygczgjCostTab;

    public CostTabCalcItem(SpecListing specListing) {
        this.specListing = specListing;
        filterCalcCostItem();
    }

    protected void filterCalcCostItem() {
        qtxmCostTab = cloneCostTab(specListing.getCostTabByCode("QT"));
        zljeCostTab = cloneCostTab(specListing.getCostTabByCode("ZLJE"));
        zcbfwfCostTab = cloneCostTab(specListing.getCostTabByCode("ZCBFWF"));
        zygczgjCostTab = cloneCostTab(specListing.getCostTabByCode("ZYGCZGJ"));
    }

    /**
     * Returns null both for a missing table and when clone throws CloneNotSupportedException, so
     * callers cannot tell the two cases apart.
     */
    private CostTab cloneCostTab(CostTab srcCostTab) {
        if (srcCostTab == null) {
            return null;
        }
        try {
            CostTab result = srcCostTab.clone();
            resetChildren(result);
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Visits direct children only and never grandchildren. It sets each child's owner to the given
     * table, then zeroes the rate of each CalcCostItem child except ZLJEHJ, ZYGCZGJHJ, ZCBFWFHJ
     * and any row whose base expression NumberUtil.isDouble accepts. For example, a row with base
     * expression 1500 keeps its rate, while a row with a formula base gets rate 0.
     */
    private void resetChildren(CostItem costItem) {
        if (costItem == null) {
            return;
        }
        List<BaseItem> children = costItem.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (BaseItem child : children) {
            child.setOwner(costItem);
            // Children that are not CalcCostItem only have their owner reset.
            if (!(child instanceof CalcCostItem)) {
                continue;
            }
            CalcCostItem calcCostItem = (CalcCostItem) child;
            String code = calcCostItem.getCode();
            // 手动录入的费用则不修改参数
            if ("ZLJEHJ".equals(code) || "ZYGCZGJHJ".equals(code) || "ZCBFWFHJ".equals(code)
                    || NumberUtil.isDouble(calcCostItem.getBaseExpression())) {
                continue;

            }
            calcCostItem.setRate(0);
        }
    }

    /**
     * Runs after this item's own calculation, in a fixed order. ZLJE, ZCBFWF and ZYGCZGJ are
     * calculated and their totals stored under those codes before QT is calculated, and QT's total
     * is not stored under a code of its own. The return value is always 0.
     */
    @Override
    protected int afterCalc(IProjectParam projParam) {
        calcCostTab(zljeCostTab, projParam);
        if (zljeCostTab != null) {
            getResultValueSet().setValue("ZLJE", zljeCostTab.getTotal());
        }

        calcCostTab(zcbfwfCostTab, projParam);
        if (zcbfwfCostTab != null) {
            getResultValueSet().setValue("ZCBFWF", zcbfwfCostTab.getTotal());
        }

        calcCostTab(zygczgjCostTab, projParam);
        if (zygczgjCostTab != null) {
            getResultValueSet().setValue("ZYGCZGJ", zygczgjCostTab.getTotal());
        }

        calcCostTab(qtxmCostTab, projParam);
        return 0;
    }

    /**
     * Calculates the table with this item as the calculation context, then adds the table's result
     * values into this item's result set; a null table is skipped.
     */
    private void calcCostTab(CostTab costTab, IProjectParam projParam) {
        if (costTab == null) {
            return;
        }
        costTab.calc(this, projParam);
        costTab.getResultValueSet().addTo(getResultValueSet());
    }

    /**
     * Looks up a row by code in the copy chosen by tabCode. Returns null when either argument is
     * empty, when tabCode is none of QT, ZLJE, ZCBFWF or ZYGCZGJ, or when the chosen copy is
     * missing or has no matching row.
     */
    public CalcCostItem findItemByCode(String tabCode, String code) {
        if (StringUtil.hasEmpty(new String[] { tabCode, code })) {
            return null;
        }
        CostTab costTab = null;
        if ("QT".equals(tabCode)) {
            costTab = qtxmCostTab;
        }
        else if ("ZLJE".equals(tabCode)) {
            costTab = zljeCostTab;
        }
        else if ("ZCBFWF".equals(tabCode)) {
            costTab = zcbfwfCostTab;
        }
        else if ("ZYGCZGJ".equals(tabCode)) {
            costTab = zygczgjCostTab;
        }
        return findItemByCode(costTab, code);
    }

    /**
     * Depth-first search: each CalcCostItem child is compared by code, and if it does not match,
     * its own subtree is searched before the next sibling, so the first match in that order wins.
     * code must not be null, which the public overload ensures.
     */
    private CalcCostItem findItemByCode(CostItem costItem, String code) {
        if (costItem == null) {
            return null;
        }
        List<CalcCostItem> children = costItem.getChildrenByClass(CalcCostItem.class);
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        CalcCostItem result = null;
        for (CalcCostItem calcCostItem : children) {
            if (code.equals(calcCostItem.getCode())) {
                result = calcCostItem;
                break;
            }
            result = findItemByCode(calcCostItem, code);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Precision questions are answered by the spec listing, not by the copied tables.
     */
    public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
            boolean isSumCode) {
        return specListing.getCostTabTotalPrecision(projParam, costTabCode, costItemCode, isSumCode);
    }

    @Override
    public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
            boolean isSumCode) {
        return specListing.getAuditCostTabTotalPrecision(projParam, costTabCode, costItemCode, isSumCode);
    }
}
