package com.drametia.atom.cost.extend.sumcost;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

public class FlatSumCostItem extends FlatCalcCostItem {
}
