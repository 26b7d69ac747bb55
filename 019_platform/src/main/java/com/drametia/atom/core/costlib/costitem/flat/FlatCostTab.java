package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costlib.costitem.CostTab;

public class FlatCostTab extends CostTab {
}
