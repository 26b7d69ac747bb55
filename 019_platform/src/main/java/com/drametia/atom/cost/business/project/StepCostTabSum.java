package com.drametia.atom.cost.business.project;

public class StepCostTabSum extends CostTabSum {
}
