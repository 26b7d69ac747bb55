package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;

public class FlatCalcCostItem extends CalcCostItem {
}
