package com.drametia.atom.cost.business.priceFix;

public class PriceFixFile {
}
