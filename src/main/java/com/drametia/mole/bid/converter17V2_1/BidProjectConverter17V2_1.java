/*
 * Project converter for the 17 V2.1 bid format that keeps V1.2 behaviour and only replaces the
 * empty sub-project output with the V2.1 blank DXGC, whose nested sections follow the project's
 * quota pricing type.
 */
package com.drametia.mole.bid.converter17V2_1;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.converter17V1_2.BidProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidProjectConverter17V2_1 extends BidProjectConverter17V1_2 {

    public BidProjectConverter17V2_1(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void writeEmptySubProject(HierarchicalStreamWriter writer, Project project) {
        BidConverterUtil17V2_1.writeBlankNode4DXGC(writer, config, project.isQuotaPricingType());//必须有一个单项工程和单位工程
    }

}
