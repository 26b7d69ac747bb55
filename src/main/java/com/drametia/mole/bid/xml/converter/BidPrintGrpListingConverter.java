/*
 * Imports a section element as a new SpecListing of the default "FX" type, named by FXGCMC, and
 * returns its "FX" child GrpListing. QDXM children are converted as listings of that group
 * listing. DEXM children are converted as quotas of whatever listing the shared project controller
 * reports as current. An element with both FXGCMC and GCZJ empty creates nothing and returns null.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLGrpListingConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintGrpListingConverter extends XMLGrpListingConverter {


    public BidPrintGrpListingConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("FXGCMC");
        String hj = reader.getAttribute("GCZJ");
        //如果名字和合计都为空，直接返回null
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(hj)) {
            return null;
        }

        //首先先创建规范清单对象---前部关键数据缓存   默认类型为分项类型
        SpecListing speclisting = BidProjectHelper.bidprojectCtrl.addSpecListing(name, "FX");

        // The SpecListing has to exist before the children are read, because the group listing
        // they attach to is taken from it.
        return readGrpListing(reader, context, speclisting);
    }

    /**
     * 解析分项工程节点
     *
     * @param reader
     * @param context
     */
    private GrpListing readGrpListing(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing speclisting) {
        // With a null SpecListing the method returns null and leaves the children unread.
        GrpListing grplisting = null;
        if (speclisting != null) {
            // The group listing is the SpecListing's child named "FX", matching the type passed to
            // addSpecListing.
            grplisting = (GrpListing) speclisting.getObjectByName("FX");
            String nodeName = "";
            while (reader.hasMoreChildren()) {

                reader.moveDown();

                nodeName = reader.getNodeName();
                //子分部
                if ("QDXM".equals(nodeName)) {
                    context.convertAnother(grplisting, Listing.class);
                }
                //定额
                else if ("DEXM".equals(nodeName)) {
                    // A quota goes to the controller's current listing rather than one tracked
                    // here; when the controller reports none, the quota node is skipped.
                    Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
                    if (listing != null) {
                        //使用定额
                        context.convertAnother(listing, Quota.class);
                    }
                }
                //取费条件
                else if ("QFTJ".equals(nodeName)) {

                }
                reader.moveUp();
            }
            return grplisting;
        }
        return grplisting;
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
