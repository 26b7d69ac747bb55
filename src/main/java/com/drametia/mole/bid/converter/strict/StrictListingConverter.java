/*
 * Builds a listing from its XML node in two passes over the same node. The fee values are first
 * read into a standalone ValueSet. The listing is then created through bidprojectCtrl, filled from
 * attributes, given its quota children through the XStream context, and expanded. Finally its
 * result value set is cleared and refilled with the fees read first.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.converter.BidListingConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StrictListingConverter extends BidListingConverter {
    /**
     * Reflected handle on Listing's price field, used to store the ZHDJ value.
     */
    private Field priceField = prepareField(Listing.class, "price");

    /**
     * Each converter instance gets its own list of fee flag pairs.
     */
    private List<Tuple<String, String>> vsNodeFlags = StrictImportUtil.getNodeFlagTuple();

    public StrictListingConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        ValueSet vs = new ValueSet();
        // 先解析费用，并添加到vs中
        readFeeToValueSet(reader, vs, vsNodeFlags);
        // 再来创建Listing
        Listing listing = readListing(reader, context);
        if (listing == null)
        {
            return listing;
        }
        // 把费用放在listing中。
        ValueSet resultValueSet = listing.getResultValueSet();
        // Clearing first means the result holds only the fees from vs, not whatever quota
        // conversion or expand(false) left there.
        resultValueSet.clear();
        vs.addTo(resultValueSet);
        return listing;
    }

    private Listing readListing(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        String name = reader.getAttribute("XMMC");
        // Without an XMMC name nothing is added to the project and unmarshal returns null.
        if (StringUtil.isStringEmptyOrNull(name))
        {
            return null;
        }
        // 添加一个列项
        Listing listing = BidProjectHelper.bidprojectCtrl.addListing();
        if (listing == null)
        {
            return listing;
        }
        // 给listing设置值
        String stringvalue = readStrValue(reader, "XMBM");
        if (!StringUtil.isStringEmptyOrNull(stringvalue))
        {
            // The code is applied only when the listing's root is a Project, because the sub-code
            // creator comes from the project; otherwise XMBM is ignored.
            if (listing.getRoot() instanceof Project)
            {
                Project project = (Project) listing.getRoot();
                ListingSubCodeCreator creator = project.getListingSubCodeCreator();
                ListingUtil.setListingCode(creator, listing, stringvalue, false);
            }
        }
        listing.setName(readStrValue(reader, "XMMC"));
        listing.setCalcUnit(readStrValue(reader, "JLDW"));
        listing.setQtyExpr(readStrValue(reader, "GCSL"));
        List<String> stringlist = new ArrayList<String>();
        stringlist.add(readStrValue(reader, "GCNR"));
        listing.setWorkContents(stringlist);
        stringvalue = reader.getAttribute("XMTZ");
        stringlist.clear();
        // The XMTZ text is split on "//" into separate features.
        stringlist = BidConverterUtil.splitFeatureString(stringvalue, "//");
        listing.setFeatures(stringlist);
        listing.setCalcType(setCalcTypeValue(reader.getAttribute("ZJFS")));

        setValueByReflect(priceField, listing, readDecValue(reader, "ZHDJ"));

        listing.setTotal(readDecValue(reader, "HJ"));
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = getNodeName(reader);
            if ("DEXM".equals(nodeName))
            {// 定额项目
                context.convertAnother(listing, Quota.class);
            }

            reader.moveUp();
        }
        // 把Listing与子项的定额联接
        listing.expand(false);
        return listing;
    }
}
