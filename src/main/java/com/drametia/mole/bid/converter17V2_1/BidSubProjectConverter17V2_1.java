/*
 * Sub-project converter for V2.1: when a single-item project has no unit project, it writes the
 * V2.1 blank DWGC, passing on the caller's quota pricing flag; everything else is inherited from
 * V1.2.
 */
package com.drametia.mole.bid.converter17V2_1;

import com.drametia.mole.bid.converter17V1_2.BidSubProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidSubProjectConverter17V2_1 extends BidSubProjectConverter17V1_2 {

    public BidSubProjectConverter17V2_1(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void writeEmptyUnitProject(HierarchicalStreamWriter writer, boolean quotaPriceType) {
        BidConverterUtil17V2_1.writeBlankNode4DWGC(writer, config, quotaPriceType);//如果没有单位则写空单位
    }

}
