package com.drametia.mole.bid.xml.converter;

public class BidPrintCostTabSumConverter {
}
