/*
 * Collects the Listing rows for a report from one of three kinds of owner. A SpecListing
 * contributes what getSpecProjectListing returns, and a Caption contributes its related children.
 * Any other BaseItem contributes the combined getSpecProjectListing results of each of its
 * SpecListing children. The gathered objects are then narrowed to Listing instances and stored in
 * datas, replacing the parent's data building.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class FBListingDataViewJRDataSourceEx extends FBListingDataViewJRDataSource{

    public FBListingDataViewJRDataSourceEx(Object owner) {
        super(owner);
    }
    @Override
    public void buildDatas(Object owner) {
        List<?> unitCostFBProject=null;

        if(owner==null){
            return;
        }

        if (owner instanceof SpecListing) {
            SpecListing spec=(SpecListing)owner;
            unitCostFBProject=getSpecProjectListing(spec);
        } else if (owner instanceof Caption) {
            Caption capOwner = (Caption) owner;
            unitCostFBProject = capOwner.getRelatedChildren();
        } else if (owner instanceof BaseItem) {
            List<SpecListing> specListings=((BaseItem)owner).getChildrenByClass(SpecListing.class);
            if(!CollectionUtil.isEmpty(specListings)){
                List<Object> allDatas=new ArrayList<>();
                for (SpecListing specListing : specListings) {
                    List<?> subData = getSpecProjectListing(specListing);
                    if (subData != null) {
                        allDatas.addAll(subData);
                    }
                }
                unitCostFBProject = allDatas;
            }
        }

        // A null or empty result, including a BaseItem with no SpecListing children, returns
        // without assigning datas, so it keeps whatever value it already had.
        if(CollectionUtil.isEmpty(unitCostFBProject)){
            return;
        }
        List<Listing> lis = new ArrayList<>();
        // Entries of any other type are skipped, so only Listing objects reach the report.
        for (int i = 0; i < unitCostFBProject.size(); i++) {
            Object item = unitCostFBProject.get(i);
            if (item instanceof Listing) {
                Listing listing = (Listing) item;
                lis.add(listing);
            }
        }
        datas = lis;
    }

}
