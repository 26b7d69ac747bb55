package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;

public class RGPriceDiffSumItem extends CalcCostItem {
}
