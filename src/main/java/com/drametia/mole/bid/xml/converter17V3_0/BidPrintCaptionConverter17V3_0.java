/*
 * Caption converter for this format version that keeps the parent's reading of the caption and
 * overrides only the hook for extra cost-tab fields, copying the GZNR attribute into the cost
 * tab's work content.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.bid.xml.converter17.BidPrintCaptionConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * 
 * bicl17的转换器 打印的标题
 */
public class BidPrintCaptionConverter17V3_0 extends BidPrintCaptionConverter17 {

    public BidPrintCaptionConverter17V3_0(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void readCostTabExtendField(HierarchicalStreamReader reader, FlatCalcCostItem costTab) {
        // When there is no cost tab, GZNR is not read at all and nothing is stored.
        if (costTab != null) {
            costTab.setWorkContent(readStrValue(reader, "GZNR"));
        }
    }

}
