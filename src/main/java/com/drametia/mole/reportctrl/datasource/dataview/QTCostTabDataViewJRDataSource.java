/*
 * Cost table data source for table code "QT". The parent builds the rows, and resetSumItem is then
 * called when any exist. The FlatCalcCostItem viewer and getSumCode share the SUMCODE constant, so
 * both use the same sum code.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.datasource.dataview.CostTabDataSourceDataViewer;
import com.drametia.support.tools.CollectionUtil;

public class QTCostTabDataViewJRDataSource extends AbstractCostTabDataViewJRDataSource{

    public static final String SUMCODE = "QTFY";

    public QTCostTabDataViewJRDataSource(Object owner) {
        super(owner);
        registDataViewer(FlatCalcCostItem.class, new CostTabDataSourceDataViewer(SUMCODE));
    }

    @Override
    public void buildDatas(Object owner) {
        super.buildDatas(owner);
        // Null or empty data skips resetSumItem.
        if(CollectionUtil.isEmpty(datas)){
            return;
        }
        resetSumItem();
    }

    @Override
    public String getCostTabCode() {
        return "QT";
    }

    @Override
    protected String getSumCode() {
        return SUMCODE;
    }
}
