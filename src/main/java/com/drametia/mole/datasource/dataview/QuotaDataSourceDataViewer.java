/*
 * Supplies grid cell values for a quota row. getFieldValue answers a fixed set of names directly,
 * such as line number, audit quantity, per-listing-unit quantity and total, name, cumulative ratio
 * and work content. It then tries PSBaseItemGetterHelper, and finally the parent
 * QuotaGetterDataViewer. Per-unit values divide by the owning listing's quantity unless that
 * quantity is zero or the listing uses unit pricing. The helper can call back into this viewer for
 * other field names.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.support.tools.NumberUtil;

/**
 * <b>从子目(Quota)中获取到某个指定的属性值</b>
 * @ClassName: QuotaDataSourceDataViewer.java
 */
public class QuotaDataSourceDataViewer extends QuotaGetterDataViewer {
    /**
     * One service instance per viewer serves the cumulative ratio lookup.
     */
    private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // obj must be a Quota. The helper and parent lookups receive the same object.
        Quota quota = (Quota) obj;

        // 序号
        if ("sno".equalsIgnoreCase(fieldName)) {
            return DataSourceDataViewerUtil.getLineNum(quota);
        }
        // 审定值
        if ("audit.auditQty".equals(fieldName)) {
            return this.getAuditQty(quota);
        }
        // 1单位含量=> 1，不是清单
        if ("isListing".equals(fieldName)) {
            return false;
        }
        // 含量 单价
        if ("qtyUnitPrice".equals(fieldName)) {
            return quota.getUnitQty();
        }
        // 单价 合价
        if ("totalUnitPrice".equals(fieldName)) {
            // totalUnitPrice resolves to the same per-listing-unit quantity as oneListingQty.
            return this.getOneListingQty(quota);
        }
        // 1单位工程量，对应单位、合价字段
        if ("oneListingQty".equals(fieldName)) {
            return this.getOneListingQty(quota);
        }
        // 1单位合价
        if ("oneListingTotal".equals(fieldName)) {
            return this.getOneListingTotal(quota);
        }
        // 审定 1单位工程量
        if ("audit.oneListingQty".equals(fieldName)) {
            return this.getOneListingQtyAudit(quota);
        }
        // 审定 1单位合价
        if ("audit.oneListingTotal".equals(fieldName)) {
            return this.getOneListingTotalAudit(quota);
        }
        // 省定编号，同名称
        if ("realName".equalsIgnoreCase(fieldName)) {
            return quota.getName();
        }
        // 累计占比
        if ("ljzb".equals(fieldName)) {
            // The cumulative ratio is finished plus current, for example 40 + 15 = 55.
            return ps.getFinishRatio(quota) + ps.getCurrentRatio(quota);
        }
        // 工程内容
        if ("workContent".equalsIgnoreCase(fieldName)) {
            return quota.getWorkContent();
        }

        // A null result means the helper did not recognise the name, so the parent viewer gets the
        // last chance.
        Object data = PSBaseItemGetterHelper.getPSFieldValue(this, quota, fieldName);
        if (data != null) {
            return data;
        }
        return super.getFieldValue(obj, fieldName);
    }

    protected double getAuditQty(Quota quota) {
        // A quota without an audit record shows 0.0 rather than blank.
        QuotaAudit audit = this.getQuotaAuditByListing(quota);
        if (audit != null) {
            return audit.getAuditQty();
        }
        return 0.0;
    }

    protected double getAuditPrice(Quota quota) {
        QuotaAudit audit = this.getQuotaAuditByListing(quota);
        if (audit != null) {
            return audit.getAuditPrice();
        }
        return 0.0;
    }

    /**
     * 1单位工程量 = 工程量|上层清单工程量
     *
     * @param quota
     * @return
     */
    public double getOneListingQty(Quota quota) {
        // The owner must be a Listing. For quota qty 30 and listing qty 10 this gives 3, while a
        // zero listing qty or UNIT_PRICE listing returns 30 unchanged.
        Listing listing = (Listing) quota.getOwner();
        double qty = quota.getQty();
        if (NumberUtil.doubleIsZero(listing.getQty()) || listing.getCalcType() == CalcType.UNIT_PRICE) {
            return qty;
        }
        return qty / listing.getQty();
    }

    public double getOneListingTotal(Quota quota) {
        // Price times per-unit quantity, for example 50 × 3 = 150.
        return quota.getPrice() * this.getOneListingQty(quota);
    }

    /**
     * 审定 1单位合价 = 审定单价*审定1单位工程量
     *
     * @param quota
     * @return
     */
    private double getOneListingTotalAudit(Quota quota) {
        // With no audit record, both factors are 0, so the result is 0.
        return this.getAuditPrice(quota) * this.getOneListingQtyAudit(quota);
    }

    /**
     * This is the audited counterpart of getOneListingQty, dividing by the listing's audited
     * quantity under the same zero and UNIT_PRICE exceptions.
     */
    private Double getOneListingQtyAudit(Quota quota) {
        Listing listing = (Listing) quota.getOwner();
        QuotaAudit audit = this.getQuotaAuditByListing(quota);
        if (audit == null) {
            return 0.0;
        }
        if (NumberUtil.doubleIsZero(listing.getAuditQty()) || listing.getCalcType() == CalcType.UNIT_PRICE) {
            return audit.getAuditQty();
        }
        return audit.getAuditQty() / listing.getAuditQty();
    }
}
