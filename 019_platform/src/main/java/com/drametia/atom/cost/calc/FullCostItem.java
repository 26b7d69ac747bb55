package com.drametia.atom.cost.calc;

public class FullCostItem {
}
