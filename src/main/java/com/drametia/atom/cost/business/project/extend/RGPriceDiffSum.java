package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

/** The labour price difference summary (人工价差汇总) of a unit project or spec listing. */
public class RGPriceDiffSum extends CostItem {
}
