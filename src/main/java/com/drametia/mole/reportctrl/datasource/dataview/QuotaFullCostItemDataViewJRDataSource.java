/*
 * Builds the resource rows for the Listing behind a FullCostItem owner. It passes the SpecListing
 * returned by getOwnerByClass, together with the listing's children, to genFullCostItems. Any
 * other owner, or a cost item that is not a Listing, leaves datas unchanged.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.calc.FullCostItem;

/**
 * 人材机数据表
 */
public class QuotaFullCostItemDataViewJRDataSource extends AbstractFullCostItemDataViewJRDataSource {

    public QuotaFullCostItemDataViewJRDataSource(Object owner) {
        super(owner);
    }

    @Override
    public void buildDatas(Object owner) {
        if (owner instanceof FullCostItem) {
            CostItem costItem = DataSouceHelper.getCostItem((FullCostItem)owner);
            if(costItem instanceof Listing){
                Listing listing=(Listing)costItem;
                datas = genFullCostItems((SpecListing)listing.getOwnerByClass(SpecListing.class),listing.getChildren());
            }
        }
    }
}
