package com.drametia.mole.bid.converter;

public class BidMaterialConverter {
}
