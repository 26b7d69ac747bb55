/*
 * Pairs one project Quota with the imported CheckZBData it is checked against, and reports itself
 * through isGroup as a non-group record.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Quota;

/**
 * 定额项目核查model
 *
 */
public class CheckQuotaModel extends CheckZBDataModel {

    /** 待比较的工程项目--定额 */
    private Quota quota;

    /** 需要和我们的数据进行核查的其余同类数据 */
    private CheckZBData quotaData;



    public Quota getQuota() {
        return quota;
    }

    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    public CheckZBData getQuotaData() {
        return quotaData;
    }

    public void setQuotaData(CheckZBData quotaData) {
        this.quotaData = quotaData;
    }

    @Override
    public boolean isGroup() {
        return false;
    }
}
