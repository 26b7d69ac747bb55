/*
 * Project cost-table report source that reads the table coded GCQTF; all row building is
 * inherited.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

public class SLQTCostTabDataViewJRDataSource extends SLAbstractProjectCostTabDataViewJRDataSource {
    public SLQTCostTabDataViewJRDataSource(Object owner)
    {
        super(owner);
    }

    @Override
    public String getCostTabCode() {
        return "GCQTF";
    }
}
