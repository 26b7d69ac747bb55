/*
 * Changes only how V2.1.1 writes the FXCBFD attribute: the coefficient becomes its magnitude
 * rounded to two decimals, written as text with a ± prefix when it is not zero.
 */
package com.drametia.mole.bid.converter17V2_1_1;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.bid.converter17V2_1.BidUnitProjectConverter17V2_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidUnitProjectConverter17V2_1_1 extends BidUnitProjectConverter17V2_1 {

    public BidUnitProjectConverter17V2_1_1(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void writeFXCBFDAttr(HierarchicalStreamWriter writer, Material mate) {
        // Rounding happens before the zero test. So -0.054 becomes -0.05, then 0.05, and is
        // written as ± followed by its formatted value. By contrast, 0.004 rounds to zero and gets
        // no sign.
        double fxCoef = Math.abs(FuncMath.roundFloatTo(mate.getFxCoef(), 2));
        String fxcbValue = StringUtil.formatDoubleValue(fxCoef);
        if (!NumberUtil.doubleIsZero(fxCoef)) {//不等于0
            fxcbValue = "±" + fxcbValue;//正负号+数值
        }
        writerStr(writer, "FXCBFD", fxcbValue);
    }
}
