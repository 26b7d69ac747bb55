package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;

/** The cost table of a spec listing that takes fees by sub item (分部件构成表). */
public class FBJCostTab extends FlatCostTab {
}
