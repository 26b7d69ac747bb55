package com.drametia.atom.core.costlib.costitem;

public class CalcCostItem extends CostItem {
}
