/*
 * Reads a step-cost element into the existing StepCost of the SpecListing that the FXGCMC
 * attribute names under the current step index. unmarshal finds that target, and configStepCost
 * reads the GCZJ total and walks the child nodes. FLCS/ZJCS groups become a FlatCostTab of
 * calculated items with a summed total, while DECS/DJCS groups pass QDXM and DEXM nodes to the
 * context as listings and quotas. The listing totals are then summed into a reflectively set
 * field, and the value sets are rolled up. A quota attaches to the listing imported just before
 * it, so element order matters.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.bid.converter.BidStepCostConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.lang.reflect.Field;
import java.util.List;

public class StrictStepCostConverter extends BidStepCostConverter {

    /**
     * Resolved once per converter instance; calcListingTotal writes the summed listing total into
     * this field through setValueByReflect.
     */
    private Field stepCostListingTotalField = prepareField(StepCost.class, "stepCostListingTotal");

    public StrictStepCostConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // A missing or empty FXGCMC makes the element yield null, and nothing is looked up or
        // created.
        String name = reader.getAttribute("FXGCMC");
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }
        // The lookup is limited to the controller's current stepindex and the "CS" kind; when
        // nothing matches, the element contributes nothing.
        SpecListing speclisting =
            BidProjectHelper.bidprojectCtrl.getSpecListing(BidProjectHelper.bidprojectCtrl.stepindex, name, "CS");
        if (null == speclisting) {
            return null;
        }
        StepCost stepCost = (StepCost) speclisting.getObjectByName("CS");
        configStepCost(reader, context, stepCost);
        // Children are parsed first so that the roll-up sees the imported items, and only then is
        // the step cost added into its parent's value set.
        sumChildrenValueSet(stepCost);
        addToParentValueSet(stepCost);
        return stepCost;
    }

    private void configStepCost(HierarchicalStreamReader reader, UnmarshallingContext context, StepCost stepCost) {
        stepCost.setTotal(readDecValue(reader, "GCZJ"));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getNodeName(reader);
            // Each FLCS or ZJCS node builds a fresh cost tab and replaces the step cost's tab, so
            // when several appear the last one wins.
            if ("FLCS".equals(nodeName) || "ZJCS".equals(nodeName)) {
                FlatCostTab costTab = new FlatCostTab();
                costTab.setName("");
                costTab.setCode("");
                createCalcCostItem(costTab, reader, context);
                stepCost.setCostTab(costTab);
            }
            else if ("DECS".equals(nodeName) || "DJCS".equals(nodeName)) {
                importChildren(reader, context, stepCost);
            }
            reader.moveUp();
        }
        // This runs after the loop so that listings from every DECS/DJCS group are counted.
        calcListingTotal(stepCost);
    }

    @SuppressWarnings("unchecked")
    private void calcListingTotal(StepCost stepCost) {
        // With no children the reflective field is left as it was, not set to zero.
        if (!stepCost.hasChildren()) {
            return;
        }
        double listingTotal = 0D;
        List<BaseItem> children = stepCost.getChildren();
        for (BaseItem child : children) {
             // Only Listing children count: listings of 100 and 50 next to a non-listing item give
             // 150.
             if (child instanceof Listing) {
                 listingTotal = listingTotal + ((Listing)child).getTotal();
             }
        }
        this.setValueByReflect(this.stepCostListingTotalField, stepCost, listingTotal);
    }

    private void importChildren(HierarchicalStreamReader reader, UnmarshallingContext context, StepCost stepCost) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("QDXM".equals(nodeName)) {
                context.convertAnother(stepCost, Listing.class);
            }
            // quota items are attached to the most recently imported listing
            else if ("DEXM".equals(nodeName)) {
                Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
                if (null != listing) {
                    context.convertAnother(listing, Quota.class);
                }
            }
            reader.moveUp();
        }
    }

    /**
     * The cost tab is filled from FLCSJL/ZJCSXM nodes and its total is then set from the children.
     */
    private void createCalcCostItem(FlatCostTab costTab, HierarchicalStreamReader reader, UnmarshallingContext context) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getNodeName(reader);
            if ("FLCSJL".equals(nodeName) || "ZJCSXM".equals(nodeName)) {
                // Each item is read with JSJC as its base attribute, and its code is derived from
                // its name by PinyinHelper.strToAlpha.
                FlatCalcCostItem fcci = StrictImportUtil.createItem(reader, "JSJC");
                fcci.setCode(PinyinHelper.strToAlpha(fcci.getName()));
                costTab.add(fcci);
            }
            reader.moveUp();
        }
        // The total is set only when at least one item was added, and it sums every CostItem
        // child's total.
        if (costTab.hasChildren()) {
            double total = 0D;
            CostItem ci = null;
            for (BaseItem item : costTab.getChildren()) {
                if (item instanceof CostItem) {
                    ci = (CostItem) item;
                    total = total + ci.getTotal();
                }
            }
            costTab.setTotal(total);
        }
    }
}
