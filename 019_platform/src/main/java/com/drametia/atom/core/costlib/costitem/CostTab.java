package com.drametia.atom.core.costlib.costitem;

public class CostTab extends CostItem {
}
