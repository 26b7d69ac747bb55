/*
 * Zero switch for unit projects under REPORT_FILTER_UNIT_TOTAL; it heads the chain, but as the top
 * link its own check runs after all the others decline.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.NumberUtil;

/**
 * 单位工程零值开关
 * 
 *
 */
public class UnitProjectTotalZeroFilter extends AbstractZeroFilter {

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof UnitProject;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_UNIT_TOTAL";
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        UnitProject unit = (UnitProject) item;
        boolean zeroTotal = NumberUtil.doubleIsZero(unit.getTotal());
        // During audit both totals must be zero; e.g. total 0 with audit total 40 keeps the unit.
        if (isInAudit(unit)) {
            if (zeroTotal && auditTotalIsZero(unit)) {
                return true;
            }
            return false;
        } else {
            return zeroTotal;
        }
    }

}
