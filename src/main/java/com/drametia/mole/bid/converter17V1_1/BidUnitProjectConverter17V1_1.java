/*
 * Extends the 1.7 unit-project writer so each material's totals also carry an SHHJ value taken
 * from the material itself for the given uid.
 */
package com.drametia.mole.bid.converter17V1_1;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.bid.converter17.BidUnitProjectConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 1vs1,与实体类相对应的待转换xml编写，写SHHJ字段
 */
public class BidUnitProjectConverter17V1_1 extends BidUnitProjectConverter17 {
    public BidUnitProjectConverter17V1_1(ConvertConfig config) {
        super(config);
    }

    // SHHJ从实体类中取值
    protected double getMateSHHJ(Material mate, long uid) {
        return mate.getSHTotalPrice(uid);
    }

    @Override
    protected void writeMateHJ(HierarchicalStreamWriter writer, Material mate, long uid) {
        super.writeMateHJ(writer, mate, uid);
        // The real SHHJ is written only when both the quantity and price export flags are on;
        // otherwise a literal 0 is written, so the attribute is always present.
        if (config.isExportZYQty() && config.isExportZYPrice()) {
            writerDec(writer, "SHHJ", getMateSHHJ(mate, uid), -2);
        }
        else {
            writerStr(writer, "SHHJ", "0");
        }
    }
}
