package com.drametia.atom.cost.business.constant;

public class ListingExtendUtil {
}
