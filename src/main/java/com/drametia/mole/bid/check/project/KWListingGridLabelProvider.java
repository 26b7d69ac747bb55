/*
 * Colours the background of listing rows by comparing each listing with the ZB listing data held
 * by the center composite for the selected cost item. Rows are matched by position: a listing's
 * index in the current listings picks the ZB entry at the same index. Missing data, a position
 * with no matching entry, or a non-empty difference list from `ListingCompareCtrl` all give
 * `diffColor`. `setKwDialogCenterComposite` and `setSelCostem` must be called before colouring can
 * happen.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class KWListingGridLabelProvider extends DefaultColumnLabelProvider {

    /**
     * Highlight colour for a listing that differs from, or has no match in, the ZB data.
     */
    private Color diffColor = ResourceManager.getColor(242, 130, 143);

    private KWDialogCenterListingGridComposite kwDialogCenterComposite;

    private ListingCompareCtrl listingCompareCtrl = new ListingCompareCtrl();

    private CostItem selCostem;

    public KWListingGridLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
        super(fieldName, dataViewers);
    }

    public void setProject(Project project) {
        listingCompareCtrl.setProject(project);
    }

    public void setKwDialogCenterComposite(KWDialogCenterListingGridComposite kwDialogCenterComposite) {
        this.kwDialogCenterComposite = kwDialogCenterComposite;
        listingCompareCtrl.setKwDialogCenterComposite(kwDialogCenterComposite);
    }
    
    @Override
    public Color getBackground(Object element) {
        // With no selected cost item, or for a row that is not a `Listing`, the default background
        // is used.
        if (selCostem != null && element instanceof Listing) {
            return compareColor((Listing)element);
        }
        return super.getBackground(element);
    }
    
    private Color compareColor(Listing listing) {
        // An empty or null ZB list marks every listing row as different.
        List<CheckZBListingData> zbListingDatas = kwDialogCenterComposite.getZBListingData(selCostem);

        if (CollectionUtil.isEmpty(zbListingDatas)) {
            return diffColor;
        }

        List<Listing> listings = listingCompareCtrl.getCurrentListing(selCostem);
        int index = listings.indexOf(listing);
        
        // Example: with current listings [A, B, C] and two ZB entries, C has index 2, which is not
        // less than the size of 2, so C gets `diffColor`.
        if (index < 0 || index >= zbListingDatas.size()) {
            return diffColor;
        }

        CheckZBListingData checkZBListingData = zbListingDatas.get(index);

        List<String> compareListing = listingCompareCtrl.compareListing(listing, checkZBListingData);

        // An empty difference list keeps the default background; any difference gives `diffColor`.
        return CollectionUtil.isEmpty(compareListing) ? super.getBackground(listing) : diffColor;

    }

    public void setSelCostem(CostItem selCostem) {
        this.selCostem = selCostem;
    }
    
    
}
