package com.drametia.atom.cost.business.listing;

public class ListingFeature {
}
