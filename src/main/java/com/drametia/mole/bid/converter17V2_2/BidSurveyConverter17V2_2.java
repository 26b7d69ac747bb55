/*
 * Writes the survey's RYJInfo node for V2.2 by appending four attributes after the V1.2 ones,
 * mirroring what BidProjectConverter17V2_2 reads back.
 */
package com.drametia.mole.bid.converter17V2_2;

import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.mole.bid.converter17V1_2.BidSurveyConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidSurveyConverter17V2_2 extends BidSurveyConverter17V1_2 {

    public BidSurveyConverter17V2_2(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void writeRYJInfoItemAttr(HierarchicalStreamWriter writer, RYJInfoItem ryjInfoItem) {
        // Super runs first so the V1.2 attributes precede the V2.2 additions.
        super.writeRYJInfoItemAttr(writer, ryjInfoItem);

        writerStr(writer, "JMSSYR", ryjInfoItem.getAuthName());
        writerStr(writer, "SHXYDM", ryjInfoItem.getAuthCode());
        writerStr(writer, "RJGN", ryjInfoItem.getRjgn());
        writerStr(writer, "DJBGRQ", ryjInfoItem.getAuthTime());
    }

    @Override
    protected void writeEmptyRyjInfoItemAttr(HierarchicalStreamWriter writer) {
        // The empty variant writes the same four attribute names so the node keeps the same shape
        // as the filled case; only RJGN gets fixed default text, and the others are blank.
        super.writeEmptyRyjInfoItemAttr(writer);

        writerStr(writer, "JMSSYR", "");
        writerStr(writer, "SHXYDM", "");
        writerStr(writer, "RJGN", "报价编制");
        writerStr(writer, "DJBGRQ", "");
    }

}
