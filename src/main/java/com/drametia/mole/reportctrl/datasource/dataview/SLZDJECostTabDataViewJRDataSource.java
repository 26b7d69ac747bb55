/*
 * Project cost-table report source that reads the table coded ZDJE; all row building is inherited.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

public class SLZDJECostTabDataViewJRDataSource extends  SLAbstractProjectCostTabDataViewJRDataSource {

    public SLZDJECostTabDataViewJRDataSource(Object owner)
    {
        super(owner);
    }

    @Override
    public String getCostTabCode() {
        return "ZDJE";
    }
}
