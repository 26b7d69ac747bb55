/*
 * Project cost-table report source that reads the table coded ZCBF; all row building is inherited.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

public class SLZCBFCostTabDataViewJRDataSource extends SLAbstractProjectCostTabDataViewJRDataSource {
    public SLZCBFCostTabDataViewJRDataSource(Object owner)
    {
        super(owner);
    }

    @Override
    public String getCostTabCode() {
        return "ZCBF";
    }
}
