/*
 * Returns GrpListing as the filter type that the remark base class asks for.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.project.GrpListing;

/**
 * 子项备注
 */
public class GrpListingRemarkDataSource extends AbstractRemarkDataSource {

    @Override
    protected Class<?> getFilterType() {
        return GrpListing.class;
    }
    
}
