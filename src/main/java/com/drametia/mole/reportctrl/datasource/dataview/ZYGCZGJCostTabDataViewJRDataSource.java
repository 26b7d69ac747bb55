/*
 * Report data source for the cost table whose code is ZYGCZGJ; it registers the same ZLJE getter
 * viewer class for FlatCalcCostItem rows, so only the returned table code differs.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.datasource.dataview.ZLJECostTabGetterDataViewer;

/**
 * 费用表数据源，费用表代码为ZYGCZGJ
 *
 */
public class ZYGCZGJCostTabDataViewJRDataSource extends AbstractCostTabDataViewJRDataSource {

    public ZYGCZGJCostTabDataViewJRDataSource(Object owner) {
        super(owner);
        this.registDataViewer(FlatCalcCostItem.class, new ZLJECostTabGetterDataViewer());
    }

    @Override
    public String getCostTabCode() {
        return "ZYGCZGJ";
    }

}
