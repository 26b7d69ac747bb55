/*
 * V2.2 project converter that reuses V1.2 reading and writing. It writes the V2.1 blank DXGC when
 * there is no single-item project and reads four extra RYJInfo attributes.
 */
package com.drametia.mole.bid.converter17V2_2;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.mole.bid.converter17V1_2.BidProjectConverter17V1_2;
import com.drametia.mole.bid.converter17V2_1.BidConverterUtil17V2_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 17商务标V2.2版
 */
public class BidProjectConverter17V2_2 extends BidProjectConverter17V1_2 {

    public BidProjectConverter17V2_2(ConvertConfig config) {
        super(config);
    }

    //空模板中要求工程项目必须有一个单项工程
    @Override
    protected void writeEmptySubProject(HierarchicalStreamWriter writer, Project project) {
        BidConverterUtil17V2_1.writeBlankNode4DXGC(writer, config, project.isQuotaPricingType());//确定项目定额计价类型
    }

    @Override
    protected void readRYJInfoAttr(HierarchicalStreamReader reader, RYJInfoItem ryjInfoItem) {
        // Base attributes are read first, then JMSSYR, SHXYDM, DJBGRQ and RJGN are mapped onto
        // authName, authCode, authTime and rjgn. These names match what BidSurveyConverter17V2_2
        // writes, so renaming one side means renaming the other.
        super.readRYJInfoAttr(reader, ryjInfoItem);

        ryjInfoItem.setAuthName(readStrValue(reader, "JMSSYR"));
        ryjInfoItem.setAuthCode(readStrValue(reader, "SHXYDM"));
        ryjInfoItem.setAuthTime(readStrValue(reader, "DJBGRQ"));
        ryjInfoItem.setRjgn(readStrValue(reader, "RJGN"));
    }
}
