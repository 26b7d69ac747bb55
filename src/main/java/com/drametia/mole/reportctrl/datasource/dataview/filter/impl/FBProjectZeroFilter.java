/*
 * Zero switch for sub-project rows (level-0 captions, grouped listings and step costs) under
 * REPORT_FILTER_SPECLISTING_TOTAL. A row is dropped when its total is zero, and during audit its
 * audit total must be zero as well.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.NumberUtil;

/**
 * 分部项目零值开关
 * 
 */
public class FBProjectZeroFilter extends AbstractZeroFilter {

    @Override
    protected boolean isNeedCls(BaseItem item) {
        if (item instanceof Caption) {
            if (((Caption) item).getLevel() == 0) {
                return true;
            } else {
                return false;
            }
        } else if (item instanceof GrpListing || item instanceof StepCost) {
            return true;
        }
        return false;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_SPECLISTING_TOTAL";
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        // 首先获得item的金额，然后判断是否需要进行零值开关
        boolean zeroTotal = false;
        CostItem cItem = null;
        // Step costs use their listing total, and later their listing audit total, instead of the
        // plain total.
        if (item instanceof StepCost) {
            StepCost stepCost = (StepCost) item;
            zeroTotal = NumberUtil.doubleIsZero(stepCost.getStepCostListingTotal());
            cItem = stepCost;
        } else if (item instanceof CostItem) {
            cItem = (CostItem) item;
            zeroTotal = NumberUtil.doubleIsZero(cItem.getTotal());
        }
        // A row that is not a CostItem keeps zeroTotal false and cItem null; the && stops before
        // auditTotalIsZero, so such rows are always kept.
        if (isInAudit(item)) {
            if (zeroTotal && auditTotalIsZero(cItem)) {
                return true;
            }
            return false;
        } else {
            return zeroTotal;
        }
    }

}
