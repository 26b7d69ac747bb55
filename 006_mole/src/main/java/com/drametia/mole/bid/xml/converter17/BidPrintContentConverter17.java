package com.drametia.mole.bid.xml.converter17;

public class BidPrintContentConverter17 {
}
