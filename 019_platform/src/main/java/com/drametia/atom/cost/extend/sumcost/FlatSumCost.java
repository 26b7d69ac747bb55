package com.drametia.atom.cost.extend.sumcost;

public class FlatSumCost {
}
