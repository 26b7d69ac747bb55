/*
 * Extends the 1.7 listing writer so each bill listing in the V1.2 export also records its ZBJSLB
 * calculation category.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.mole.bid.converter17.BidListingConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 待转换xml文件清单节点处理
 */
public class BidListingConverter17V1_2 extends BidListingConverter17 {
    public BidListingConverter17V1_2(ConvertConfig config) {
        super(config);
    }

    // V1_2额外写ZBJSLB字段
    @Override
    protected void writeAttr(HierarchicalStreamWriter writer, Listing listing, int noUseOldDec) {
        // The parent's attributes come first, so ZBJSLB is written after them.
        super.writeAttr(writer, listing, noUseOldDec);

        // 记录招标计算类别
        String zbjslb = StringUtil.getStringWhetherNull(listing.getZbjslb());
        writerStr(writer, "ZBJSLB", zbjslb);
    }

}
