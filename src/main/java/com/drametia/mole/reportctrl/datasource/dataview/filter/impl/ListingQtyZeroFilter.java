/*
 * Zero switch for listing quantities under REPORT_FILTER_LISTING_QTY: a listing is dropped when
 * its quantity is zero and, while the active project is auditing, its audited quantity is zero
 * too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.NumberUtil;

/**
 * 清单数量零值开关
 * 
 */
public class ListingQtyZeroFilter extends AbstractZeroFilter {

    /**
     * 审核数量是否为零
     * 
     * @param listing
     * @return boolean
     */
    private boolean auditQtyIsZero(Listing listing) {
        IAudit audit = listing.getAudit();
        if (audit instanceof ListingAudit) {
            return NumberUtil.doubleIsZero(((ListingAudit) audit).getAuditQty());
        }
        // A listing without a ListingAudit counts as zero in audit, so its own quantity alone
        // decides.
        return true;
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        Listing listing = (Listing) item;
        // E.g. quantity 0 outside audit drops the listing even if a non-zero audited quantity
        // exists.
        boolean result = NumberUtil.doubleIsZero(listing.getQty());
        if (isInAudit(item)) {
            result = result && this.auditQtyIsZero(listing);
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Listing;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_LISTING_QTY";
    }

}
