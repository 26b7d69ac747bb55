package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.costitem.CostItem;

public class Material extends CostItem {
}
