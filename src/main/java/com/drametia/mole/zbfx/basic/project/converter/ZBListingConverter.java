/*
 * Extends the bid listing converter so that every listing also writes its own code as CODE, after
 * the parent's attributes.
 */
package com.drametia.mole.zbfx.basic.project.converter;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.mole.bid.converter17V1_2.BidListingConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ZBListingConverter extends BidListingConverter17V1_2{

    public ZBListingConverter(ConvertConfig config)
    {
        super(config);
    }

    @Override
    protected void writeAttr(HierarchicalStreamWriter writer, Listing listing, int dec)
    {
        super.writeAttr(writer, listing, dec);
        // The code is written as text exactly as the listing holds it.
        writerStr(writer, "CODE", listing.getCode());
    }

}
