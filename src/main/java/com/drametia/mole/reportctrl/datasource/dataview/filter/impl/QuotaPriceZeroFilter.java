/*
 * Zero switch for quota unit prices under REPORT_FILTER_QUOTA_PRICE: a quota is dropped when its
 * price is zero and, while auditing, its audited price is zero too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.NumberUtil;

/**
 * 定额价格零值开关
 * 
 */
public class QuotaPriceZeroFilter extends AbstractZeroFilter {

    /**
     * 此记录的单价在审核阶段是否是0
     * 
     * @param quota
     * @return boolean
     */
    private boolean auditPriceIsZero(Quota quota) {
        IAudit audit = quota.getAudit();
        if (audit instanceof QuotaAudit) {
            return NumberUtil.doubleIsZero(((QuotaAudit) audit).getAuditPrice());
        }
        // A quota without a QuotaAudit counts as having a zero audited price.
        return true;
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        Quota quota = (Quota) item;
        // E.g. price 0 and audited price 0 in audit gives true, so the quota is removed from the
        // report.
        boolean result = NumberUtil.doubleIsZero(quota.getPrice());
        if (isInAudit(item)) {
            result = result && this.auditPriceIsZero(quota);
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Quota;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_QUOTA_PRICE";
    }

}
