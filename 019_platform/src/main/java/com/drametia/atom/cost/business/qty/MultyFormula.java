package com.drametia.atom.cost.business.qty;

public class MultyFormula {
}
