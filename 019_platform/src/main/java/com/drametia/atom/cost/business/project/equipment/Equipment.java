package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;

public class Equipment extends CostItem {
}
