package com.drametia.mole.bid.converter17;

public class BidMaterialConverter17 {
}
