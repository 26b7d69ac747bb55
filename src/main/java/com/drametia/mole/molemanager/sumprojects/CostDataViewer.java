/*
 * Supplies grid cell values for cost items: field "name" gives the item's name, "HJQY" reads entry
 * ZJHZQY from the item's result value set, "HJ" gives getTotal() as a boxed Double, and any other
 * field is left to EasyDataViewer.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

public class CostDataViewer extends EasyDataViewer {
    public Object getFieldValue(Object rowObject, String field) {
        // Rows must be CostItem instances; any other row type throws ClassCastException here.
        CostItem costItem = (CostItem) rowObject;
        if (StringUtil.sameStr("name", field))
            return costItem.getName();
        else if (StringUtil.sameStr("HJQY", field))
            return ValueSetUtil.getValue("ZJHZQY", costItem.getResultValueSet());
        else if (StringUtil.sameStr("HJ", field)) {
            double total = costItem.getTotal();
            return total;
        }
        else
            return super.getFieldValue(rowObject, field);
    }
}
