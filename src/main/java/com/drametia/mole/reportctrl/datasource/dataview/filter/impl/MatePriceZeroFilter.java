/*
 * Zero switch for material prices under REPORT_FILTER_MATERIAL_PRICE, judged on the market price
 * and, during audit, on the audited price from the material's own audit object.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.NumberUtil;

/**
 * 材料价格零值开关
 * 
 */
public class MatePriceZeroFilter extends AbstractZeroFilter {

    /**
     * 审核单价是否为零
     * 
     * @param material
     * @return boolean
     */
    private boolean auditPriceIsZero(Material material) {
        MaterialAudit audit = material.getMaterialAudit();
        if (audit != null) {
            return NumberUtil.doubleIsZero(audit.getAuditPrice());
        }
        // No material audit counts as a zero audited price, leaving the market price to decide.
        return true;
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        Material material = (Material) item;
        // E.g. market price 0 with audited price 3 in audit yields false, so the material stays.
        boolean result = NumberUtil.doubleIsZero(material.getMarketPrice());
        if (isInAudit(item)) {
            result = result && this.auditPriceIsZero(material);
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Material;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_MATERIAL_PRICE";
    }

}
