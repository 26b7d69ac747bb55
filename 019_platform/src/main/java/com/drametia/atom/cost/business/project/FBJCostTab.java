package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;

public class FBJCostTab extends FlatCostTab {
}
