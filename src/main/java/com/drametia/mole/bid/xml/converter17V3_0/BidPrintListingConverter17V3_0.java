/*
 * Reads a listing (BD) element's children: DEZM elements go to XStream to be converted as a Quota
 * under the listing, and ZCZM elements are checked for provisional main material. A ZCZM whose
 * SFZD equals ZDSTR adds its CLBH code to the shared ConvertConfig, which the content converter
 * checks when it reads a material; other child elements are ignored.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.bid.xml.converter17.BidPrintListingConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * 读取装标的BD节点--项
 * 装标的item--BD
 */
public class BidPrintListingConverter17V3_0 extends BidPrintListingConverter17 {
    private static final String ZDSTR = "暂定主材";

    public BidPrintListingConverter17V3_0(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context, Listing listing) {
        // Each child is entered and left in pairs, so unknown node names are skipped without
        // moving the reader out of place.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("DEZM".equals(nodeName)) {//定额
                context.convertAnother(listing, Quota.class);
            } else if ("ZCZM".equals(nodeName)) {
                this.readZCZM(reader);
            }
            reader.moveUp();
        }
    }
    private void readZCZM(HierarchicalStreamReader reader){
        String sfzd= this.readStrValue(reader, "SFZD");
        if(BidPrintListingConverter17V3_0.ZDSTR.equals(sfzd)){
            this.config.addZCContentCode(this.readStrValue(reader, "CLBH"));
        }
    }

    
    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }

}
