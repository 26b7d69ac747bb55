/*
 * Grid data viewer for `Listing` rows: it shows the `mainCtrlItem` field as a check mark or an
 * empty string, and passes every other field to the parent viewer.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;

public class KWListingDataViewer extends ListingDataViewer {
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        Listing listing = (Listing)obj;
        if ("mainCtrlItem".equals(fieldName)) {
            return listing.isMainCtrlItem() ? "√" : "";
        }

        return super.getFieldValue(obj, fieldName);
    }
}
