package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.qty.IFormulaProvider;

public class Listing extends CalcCostItem implements IFormulaProvider {
}
