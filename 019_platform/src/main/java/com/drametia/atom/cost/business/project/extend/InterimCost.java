package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

public class InterimCost extends CostItem {
}
