/*
 * Zero switch for cost-item totals, applying to FlatCalcCostItem and RGPriceDiffSumItem rows under
 * the REPORT_FILTER_COSTITEM_TOTAL parameter. A row is dropped when its total is zero and, while
 * the active project is auditing and an audit total is present, that audit total is zero too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.support.tools.NumberUtil;

/**
 * 零值开关--工程项目费用合计零值开关
 * 
 *
 */
public class CalcCostItemZeroFilter extends AbstractZeroFilter {

    @Override
    protected boolean doFilter(BaseItem item) {
        boolean inAudit = this.isInAudit(item);
        if (item instanceof FlatCalcCostItem) {
            FlatCalcCostItem costItem = (FlatCalcCostItem) item;
            // 计价阶段
            boolean result = NumberUtil.doubleIsZero(costItem.getTotal());
            // 审核阶段
            double auditTotal = 0.0;
            // Outside audit, or with no BaseAudit attached, only the pricing total counts; e.g.
            // total 0 with audit total 12.5 in audit keeps the row.
            if (inAudit && costItem.hasAudit()) {
                IAudit audit = costItem.getAudit();
                if (audit instanceof BaseAudit) {
                    auditTotal = ((BaseAudit) audit).getAuditTotal();
                    result = result && NumberUtil.doubleIsZero(auditTotal);
                }
            }
            return result;
        } else if (item instanceof RGPriceDiffSumItem) {
            RGPriceDiffSumItem costItem = (RGPriceDiffSumItem) item;
            // 计价阶段
            boolean result = NumberUtil.doubleIsZero(costItem.getTotal());
            // 审核阶段
            if (inAudit) {
                // The audit is cast to BaseAudit here; a null audit leaves the pricing-total
                // result in place.
                BaseAudit audit = (BaseAudit) costItem.getAudit();
                if (audit != null) {
                    result = result && NumberUtil.doubleIsZero(audit.getAuditTotal());
                }
            }
            return result;
        }
        // Not reached through the chain, since isNeedCls admits only the two handled classes.
        return false;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        if (!(item instanceof FlatCalcCostItem) && !(item instanceof RGPriceDiffSumItem)) {
            return false;
        }
        return true;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_COSTITEM_TOTAL";
    }

}
