/*
 * Zero switch for listing unit prices under REPORT_FILTER_LISTING_PRICE: a listing is dropped when
 * its price is zero and, during audit, its audited price is zero too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.NumberUtil;

/**
 * 清单价格零值开关
 * 
 */
public class ListingPriceZeroFilter extends AbstractZeroFilter {

    /**
     * 审核单价是否为零
     * 
     * @param listing
     * @return boolean
     */
    private boolean auditPriceIsZero(Listing listing) {
        IAudit audit = listing.getAudit();
        if (audit instanceof ListingAudit) {
            return NumberUtil.doubleIsZero(((ListingAudit) audit).getAuditPrice());
        }
        // Unlike the quantity filter, a missing ListingAudit counts as non-zero, so during audit a
        // zero-price listing without one is kept.
        return false;
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        Listing listing = (Listing) item;
        // E.g. price 0 and audited price 8 during audit gives true && false, so the listing stays
        // in the report.
        boolean result = NumberUtil.doubleIsZero(listing.getPrice());
        if (isInAudit(item)) {
            result = result && this.auditPriceIsZero(listing);
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Listing;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_LISTING_PRICE";
    }

}
