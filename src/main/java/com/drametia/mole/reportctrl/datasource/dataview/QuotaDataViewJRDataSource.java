/*
 * Supplies a Listing's children as report rows, read through the Quota viewer; an owner of any
 * other type leaves datas unchanged.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.datasource.dataview.QuotaDataSourceDataViewer;

import java.util.Map;

public class QuotaDataViewJRDataSource extends DataViewJRDataSource {

    public QuotaDataViewJRDataSource(Object owner) {
        super(owner);
        registDataViewer(Quota.class, new QuotaDataSourceDataViewer());
        setFiledNameMap("speclistingDataDict");
    }

    @Override
    public void buildDatas(Object owner) {
        if(owner instanceof Listing){
            Listing listing=(Listing)owner;
            // The list from getChildren is used directly, with no filtering by type.
            datas=listing.getChildren();
        }
    }

    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }


}
