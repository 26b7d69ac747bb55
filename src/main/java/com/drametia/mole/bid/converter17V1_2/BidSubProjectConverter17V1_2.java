/*
 * Reads and writes one bid sub-project node through XStream, following the 1.2 layout on top of
 * the 1.7 parent converter. Writing emits the sequence number, name, template name, amount and
 * safety fee, with TZSY taken from the id. Empty unit projects are written by
 * BidConverterUtil17V1_2. Reading creates the sub-project through the shared project controller,
 * then passes each DWGC child to the context.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter17.BidSubProjectConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 1.7 标段 转 1.2 标段
 */
public class BidSubProjectConverter17V1_2 extends BidSubProjectConverter17 {

    public BidSubProjectConverter17V1_2(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void writeEmptyUnitProject(HierarchicalStreamWriter writer, boolean quotaPriceType) {
        BidConverterUtil17V1_2.writeBlankNode4DWGC(writer, config, quotaPriceType);
    }

    @Override
    protected void wrieDXGCFYMX(HierarchicalStreamWriter writer, SubProject subproject, int dec) {
        // XH is the 1-based position among the owner's children, so index 0 is written as "1"; the
        // owner must be a BaseItem.
        writerStr(writer, "XH", String.valueOf(((BaseItem) subproject.getOwner()).indexOf(subproject) + 1));
        writerName(writer, subproject);
        writerStr(writer, "ZBMBMC", subproject.getZbTempName());

        String totalNodeName = "JE";
        // A listing-only export writes both amounts as "0" and does not compute them.
        if (config.isExportListing()) {
            writerStr(writer, totalNodeName, "0");
            writerStr(writer, "AQWMF", "0");
        }
        else {
            double total = 0, aqwmf = 0;
            // In an FBJ export the total comes from FBJHJ in the result value set; otherwise it is
            // the bid cost item total.
            if(config.isExportFBJ()){
                total = ValueSetUtil.getValue("FBJHJ", subproject.getResultValueSet());
                aqwmf = getFBJAQWMF(subproject);
            }
            else{
                total = CostItemUtil.getBidCostItemTotal(subproject);
                aqwmf = getAQWMF(subproject);
            }
            writerDec(writer, totalNodeName, total, dec);
            writerDec(writer, "AQWMF", aqwmf, dec);
        }
        writerStr(writer, "TZSY", getTZSY(subproject));
    }

    /**
     * Kept separate so subclasses can write the name under another node.
     */
    protected void writerName(HierarchicalStreamWriter writer, SubProject subproject) {
        writerStr(writer, "DXGCMC", subproject.getName());
    }

    @Override
    protected String getTZSY(SubProject subProject) {
        // TZSY carries the sub-project id as a string.
        return String.valueOf(subProject.getId());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = readName(reader);
        // A missing or empty DXGCMC returns null, so no sub-project is created and no children are
        // read.
        if (name == null || "".equals(name)) {
            return null;
        }
        SubProject subproject = BidProjectHelper.bidprojectCtrl.addSubProject(name); //创建新的标段
        // Attributes are read before moveDown, while the reader is still on this node.
        subproject.setTotal(readDecValue(reader, "JE"));
        subproject.setZbTempName(reader.getAttribute("ZBMBMC"));

        String nodeName = "";
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            // Each moveDown is paired with moveUp so the loop stays on this node's children; nodes
            // other than DWGC are skipped.
            if ("DWGC".equals(nodeName)) {
                // The sub-project is passed as the parent for the unit-project conversion.
                context.convertAnother(subproject, UnitProject.class);
            }
            reader.moveUp();
        }
        return subproject;
    }

    /**
     * 获取DXGCMC属性值
     */
    protected String readName(HierarchicalStreamReader reader) {
        return reader.getAttribute("DXGCMC");
    }
}
