/*
 * Project cost-table report source that reads the table coded JAGCF; all row building is
 * inherited.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

public class SLJAGCFCostTabDataViewJRDataSource extends SLAbstractProjectCostTabDataViewJRDataSource {
    public SLJAGCFCostTabDataViewJRDataSource(Object owner)
    {
        super(owner);
    }

    @Override
    public String getCostTabCode() {
        return "JAGCF";
    }
}
