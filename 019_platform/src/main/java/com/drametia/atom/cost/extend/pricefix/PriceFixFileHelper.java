package com.drametia.atom.cost.extend.pricefix;

public class PriceFixFileHelper {
}
