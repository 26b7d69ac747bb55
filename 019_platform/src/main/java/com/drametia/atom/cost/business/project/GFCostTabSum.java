package com.drametia.atom.cost.business.project;

public class GFCostTabSum extends CostTabSum {
}
