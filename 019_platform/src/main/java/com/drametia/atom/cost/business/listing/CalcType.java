package com.drametia.atom.cost.business.listing;

public enum CalcType {
	CONSULTED_PRICE, TOTAL_PRICE, UNIT_PRICE;
}
