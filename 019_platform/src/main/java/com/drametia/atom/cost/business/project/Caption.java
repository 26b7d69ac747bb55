package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;

public class Caption extends CalcCostItem {
}
