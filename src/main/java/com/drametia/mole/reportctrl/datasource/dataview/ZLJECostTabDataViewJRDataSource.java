/*
 * Report data source for the cost table whose code is ZLJE; the constructor passes the owner to
 * the base class, then registers a getter viewer for FlatCalcCostItem rows.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.datasource.dataview.ZLJECostTabGetterDataViewer;

/**
 * 费用表数据源，费用表代码为ZLJE
 *
 */
public class ZLJECostTabDataViewJRDataSource extends AbstractCostTabDataViewJRDataSource {

    public ZLJECostTabDataViewJRDataSource(Object owner) {
        super(owner);
        this.registDataViewer(FlatCalcCostItem.class, new ZLJECostTabGetterDataViewer());
    }

    @Override
    public String getCostTabCode() {
        return "ZLJE";
    }

}
