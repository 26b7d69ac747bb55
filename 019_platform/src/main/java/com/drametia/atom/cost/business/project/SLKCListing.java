package com.drametia.atom.cost.business.project;

import com.drametia.atom.cost.business.listing.Listing;

public class SLKCListing extends Listing {
}
