package com.drametia.mole.bid.xml.base;

public class XMLGrpListingConverter {
}
