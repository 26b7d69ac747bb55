/*
 * Converts one list-item element into a Listing created through the shared project controller. It
 * fills fields and features from XMMC, XMBM, XMTZ, ZJFS, ZHDJ and HJ, then converts each DEXM
 * child as a Quota of that listing. An element with both name and code empty creates nothing and
 * returns null.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLListingConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.List;

public class BidPrintListingConverter extends XMLListingConverter {


    public BidPrintListingConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = readStrValue(reader, "XMMC");
        String bm = readStrValue(reader, "XMBM");
        //如果名字和编码都为空，直接返回null
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bm)) {
            return null;
        }
        // If the controller returns no listing, null is returned and neither the fields nor the
        // children are read.
        Listing listing = BidProjectHelper.bidprojectCtrl.addListing();

        if (listing != null) {
            // XMTZ holds several feature lines joined by "//"; "a//b" yields the two entries
            // handed to setListing.
            List<String> stringlist = BidConverterUtil.splitFeatureString(readStrValue(reader, "XMTZ"), "//");

            //设置特征 工作内容等
            setListing(reader, listing, stringlist);
            //特征匹配
            String code = listing.getCode();
            // The code is read after setListing, so the lookup uses whatever code that call
            // stored. Features cached in feaListMap for the code take precedence over setFeatures.
            if (feaListMap.containsKey(code)) {
                ListingUtil.setListingFeature(listing, feaListMap.get(code));
            } else {
                setFeatures(listing, code);
            }
            listing.setCalcType(setCalcTypeValue(readStrValue(reader, "ZJFS")));
            listing.setPrice(readDecValue(reader, "ZHDJ"));
            listing.setTotal(readDecValue(reader, "HJ"));
            //定额
            String nodeName = "";
            // Only DEXM children become quotas; other children are stepped into and out of without
            // being read.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                nodeName = reader.getNodeName();
                if ("DEXM".equals(nodeName)) {
                    context.convertAnother(listing, Quota.class);
                }
                reader.moveUp();
            }
            return listing;
        }
        return listing;
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
