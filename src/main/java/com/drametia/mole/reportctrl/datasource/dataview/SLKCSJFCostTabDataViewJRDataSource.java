/*
 * Project cost-table report source that reads the table coded KCSJF; all row building is
 * inherited.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

public class SLKCSJFCostTabDataViewJRDataSource extends SLAbstractProjectCostTabDataViewJRDataSource {
    public SLKCSJFCostTabDataViewJRDataSource(Object owner)
    {
        super(owner);
    }

    @Override
    public String getCostTabCode() {
        return "KCSJF";
    }
}
