/*
 * Supplies grid rows for a `SpecListing` input. It gathers the spec listing's `GrpListing` and
 * `StepCost` children and expands each one through the inherited `getElementsByLevel`, using level
 * 0 when the spec listing is a unit cost and level 1 otherwise. Every other input is handled by
 * the parent provider. Only captions report children.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.speclisting.ListingGridContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class KWListingGridContentProvider extends ListingGridContentProvider {
    /**
     * Returns null for every parent, so this provider supplies no cost-item creator.
     */
    public Object getCostItemCreator(BaseItem parent) {
        return null;
    }

    /**
     * Returns a fresh array of the caption's direct children, which is empty when it has none.
     */
    protected Object[] getElementsByCaption(Caption parent) {

        List<Object> result = new ArrayList<Object>();

        List<BaseItem> children = parent.getDirectChildren();
        if (!CollectionUtil.isEmpty(children)) {
            result.addAll(children);
        }

        return result.toArray();
    }

    @Override
    public Object[] getElements(Object parent) {
        if (parent instanceof SpecListing) {
            List<Object> elements = new ArrayList<Object>();
            SpecListing specListing = (SpecListing)parent;
            Class[] types = new Class[] {GrpListing.class, StepCost.class};
            List<BaseItem> items = specListing.getChildItemByClass(types, types);

            for (BaseItem baseItem : items) {
                if (CostItemUtil.isUnitCost((BaseItem)parent)) {
                    elements.addAll(getElementsByLevel(baseItem, 0));
                } else {
                    elements.addAll(getElementsByLevel(baseItem, 1));
                }
            }

            return elements.toArray();
        }
        return super.getElements(parent);
    }

    @Override
    public boolean hasChildren(Object element) {
        // Only a `Caption` shows an expander; a `Listing` shows none, even when it has children.
        return element instanceof Caption;
    }
}
