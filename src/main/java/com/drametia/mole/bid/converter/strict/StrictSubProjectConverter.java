/*
 * Reads a sub-project element (DXGCMC) into a new SubProject that is registered through the
 * project controller. The JE, AQWMF and GF attributes are read first, DWGC children are converted
 * as unit projects, and the JE of every entry under SBF nodes is accumulated. After the children
 * are rolled up and the sub-project is expanded, the read figures are written into its result
 * value set under fixed keys. Finally the survey item is removed and the survey is recalculated.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.converter.BidSubProjectConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class StrictSubProjectConverter extends BidSubProjectConverter {

    public StrictSubProjectConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("DXGCMC");
        // An empty name returns null before any sub-project is added.
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }
        SubProject subproject = BidProjectHelper.bidprojectCtrl.addSubProject(name);
        double total = this.readDecValue(reader, "JE");
        double aqwmf = this.readDecValue(reader, "AQWMF");
        double gf = this.readDecValue(reader, "GF");
        double sbf = 0D;
        subproject.setTotal(total);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("DWGC".equals(nodeName)) {
                context.convertAnother(subproject, UnitProject.class);
            }
            else if ("SBF".equals(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    // The sum runs across all SBF nodes: entries of 1200 and 300 give 1500, which
                    // is stored under both SBF and SBFHJ.
                    sbf = sbf + this.readDecValue(reader, "JE");
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        // The explicit values below are written after the children's roll-up and the expand.
        sumChildrenValueSet(subproject);
        subproject.expand(false);
        ValueSet vs = subproject.getResultValueSet();
        vs.setValue("WMSGFHJ", aqwmf);
        vs.setValue("SBF", sbf);
        vs.setValue("SBFHJ", sbf);
        vs.setValue("AQWMF", aqwmf);
        vs.setValue("GF", gf);
        vs.setValue("GFHJ", gf);
        vs.setValue("ALL", subproject.getTotal());
        StrictImportUtil.removeSurveyItem(subproject);
        subproject.getSurvey().calcSurvey();
        return subproject;
    }
}
