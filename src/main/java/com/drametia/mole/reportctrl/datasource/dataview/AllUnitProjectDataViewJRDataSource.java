/*
 * Unit-project data source whose getPrintOwner returns the given cost item unchanged, so no
 * print-by-level owner replaces it.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;

/**
 * <p>
 * 所有单位工程的数据源<br>
 * </p>
 */
public class AllUnitProjectDataViewJRDataSource extends UnitProjectDataViewJRDataSource {

    public AllUnitProjectDataViewJRDataSource(Object owner) {
        super(owner);
    }

    @Override
    protected CostItem getPrintOwner(CostItem curOwner) {

        return curOwner;
    }

}
