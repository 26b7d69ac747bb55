/*
 * Pairs one project Listing with the imported CheckZBListingData it is checked against. isGroup
 * returns false, marking it as a single record rather than a group.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;

public class CheckListingModel extends CheckZBDataModel {

    /** 待比较的工程项目--清单 */
    private Listing listing;

    /** 需要和我们的数据进行核查的其余同类数据 */
    private CheckZBListingData listingData;

    public Listing getListing() {
        return listing;
    }

    public void setListing(Listing listing) {
        this.listing = listing;
    }

    public CheckZBListingData getListingData() {
        return listingData;
    }

    public void setListingData(CheckZBListingData listingData) {
        this.listingData = listingData;
    }

    @Override
    public boolean isGroup() {
        return false;
    }
}
