/*
 * Cost-table report source whose table code is ZCBFWF; everything else is inherited from
 * AbstractCostTabDataViewJRDataSource.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

public class ZCBFWFCostTabDataViewJRDataSource extends AbstractCostTabDataViewJRDataSource {

    public ZCBFWFCostTabDataViewJRDataSource(Object owner) {
        super(owner);
    }

    @Override
    public String getCostTabCode() {
        return "ZCBFWF";
    }
}
