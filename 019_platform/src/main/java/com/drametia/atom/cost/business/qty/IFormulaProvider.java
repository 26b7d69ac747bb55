package com.drametia.atom.cost.business.qty;

public interface IFormulaProvider {
}
