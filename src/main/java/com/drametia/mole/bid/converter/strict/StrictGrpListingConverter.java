/*
 * Builds one group listing from its XML node. When FXGCMC is present, a spec listing is created
 * through bidprojectCtrl, and its "FX" child is filled with the GCZJ total, a condition set, and
 * the listings and quotas read from the child nodes. Listing and quota nodes go back to the
 * XStream context, so the converters registered for those types read them. After the children are
 * read, their value sets are summed into the group, and only then is the group added into its
 * parent's value set.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.bid.converter.BidGrpListingConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class StrictGrpListingConverter extends BidGrpListingConverter
{
    public StrictGrpListingConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        String name = reader.getAttribute("FXGCMC");
        // A missing or empty FXGCMC returns null before anything is added to the project, so the
        // whole node is skipped.
        if (StringUtil.isStringEmptyOrNull(name))
        {
            return null;
        }
        // 创建分部
        SpecListing speclisting = BidProjectHelper.bidprojectCtrl.addSpecListing(name, "FX");
        if (speclisting == null)
        {
            return null;
        }
        // The cast assumes the "FX" object of the new spec listing is a GrpListing; any other type
        // throws ClassCastException.
        GrpListing grpListing = (GrpListing) speclisting.getObjectByName("FX");
        importGrpListing(reader, context, grpListing);
        sumChildrenValueSet(grpListing);
        addToParentValueSet(grpListing);
        return grpListing;
    }

    private void importGrpListing(HierarchicalStreamReader reader, UnmarshallingContext context, GrpListing grpListing)
    {
        grpListing.setTotal(readDecValue(reader, "GCZJ"));
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = getNodeName(reader);
            // Each moveDown is paired with the moveUp at the end of the loop, so unrecognised
            // child nodes are passed over and the reader ends back at the group node.
            if ("QFTJ".equals(nodeName))
            {// 取费条件
                CondSet cs = new CondSet("", "");
                addValueToCondSet(cs, reader, context);
                // The conditions go on the group's owner, not on the group itself, and the owner
                // must be a CostItem or the cast fails.
                CostItem item = (CostItem) grpListing.getOwner();
                item.setCondSet(cs);
            }
            else if ("QDXM".equals(nodeName))
            {// 清单
                context.convertAnother(grpListing, Listing.class);
            }
            else if ("DEXM".equals(nodeName))
            {// 定额
                // Quota nodes attach to whatever listing bidprojectCtrl reports at that moment;
                // with no current listing the node is read past and dropped.
                Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
                if (listing != null)
                {
                    context.convertAnother(listing, Quota.class);
                }
            }
            reader.moveUp();
        }
    }

    private void addValueToCondSet(CondSet cs, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            if ("QFTJXM".equals(getNodeName(reader)))
            {
                Cond cond = (Cond) context.convertAnother(cs, Cond.class);
                cs.add(cond);
            }
            reader.moveUp();
        }
    }
}
