/*
 * Cost table data source for the "CS" step cost of a spec listing. getCostTab reads that item's
 * cost table, and the "CS" table code and the CSSUMITEM sum code are returned to the inherited
 * hooks.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.datasource.dataview.CostTabDataSourceDataViewer;
import com.drametia.support.tools.CollectionUtil;

/**
 * <p>
 * Description: 措施部分费用表<br>
 * </p>
 */
public class CSCostTabDataViewJRDataSource extends AbstractCostTabDataViewJRDataSource {
    public static final String SUMCODE = "CSSUMITEM";

    public CSCostTabDataViewJRDataSource(Object owner) {
        super(owner);
        
        // Viewers are looked up by the row's exact class, so CalcCostItem and FlatCalcCostItem
        // each need their own registration; both get the CSSUMITEM sum code.
        registDataViewer(CalcCostItem.class, new CostTabDataSourceDataViewer(SUMCODE));
        registDataViewer(FlatCalcCostItem.class, new CostTabDataSourceDataViewer(SUMCODE));
    }

    @Override
    public String getCostTabCode() {
        return "CS";
    }

    @Override
    public void buildDatas(Object owner) {
        super.buildDatas(owner);
        // resetSumItem runs only when the inherited build produced rows.
        if (CollectionUtil.isEmpty(datas)) {
            return;
        }
        resetSumItem();
    }

    @Override
    protected CostTab getCostTab(SpecListing spec) {
        StepCost stepCost = (StepCost) spec.getObjectByName("CS");
        return stepCost.getCostTab();
    }

    @Override
    protected String getSumCode() {
        return SUMCODE;
    }
}
