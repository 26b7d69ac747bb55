/*
 * Reads a quota node of this format version through the parent converter, adding handling for two
 * detail nodes. Consumption rows under DEXHL become Content children of the quota via the XStream
 * context, and a risk-fee row under ZHDJZC is stored in the quota's price values as FXF. unmarshal
 * and canConvert pass straight through to the parent.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.bid.xml.converter17.BidPrintQuotaConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * Quota converter for this format version. Only readDetail and needReadDetail add behaviour to the
 * parent.
 */
public class BidPrintQuotaConverter17V3_0 extends BidPrintQuotaConverter17 {

    public BidPrintQuotaConverter17V3_0(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return super.unmarshal(reader, context);
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }

    @Override
    protected void readDetail(Quota quota, HierarchicalStreamReader reader, UnmarshallingContext context) {
        String nodeName = reader.getNodeName();
        // Under DEXHL, each XHL child is converted into a Content of the quota; other children are
        // skipped. Under ZHDJZC, a FYXM row named 风险费 sets FXF.
        if (StringUtil.sameStr(nodeName, "DEXHL")) {
            while (reader.hasMoreChildren()) {
                // Each moveDown is paired with the moveUp below, so the reader returns to the
                // DEXHL level after every child, whether it was converted or skipped.
                reader.moveDown();
                nodeName = reader.getNodeName();
                if (StringUtil.sameStr(nodeName, "XHL")) {
                    context.convertAnother(quota, Content.class);
                }
                reader.moveUp();
            }
        } else if ("ZHDJZC".equals(nodeName)) {
            while (reader.hasMoreChildren()) {
                // Rows other than FYXM, and FYXM rows with another name, are stepped over without
                // reading.
                reader.moveDown();
                String nodeName1 = reader.getNodeName();
                if ("FYXM".equals(nodeName1)) {
                    String xm = reader.getAttribute("XMMC");
                    if ("风险费".equals(xm)) {
                        double fxf = readDecValue(reader, "JE");
                        // FXF is overwritten on each match, so when several 风险费 rows appear, the
                        // last one read sets the value.
                        quota.getPriceValueSet().setValue("FXF", fxf);
                    }
                }
                reader.moveUp();
            }
        } else if (StringUtil.sameStr(nodeName, "ZHDJZC")) {

        }
    }

    @Override
    protected boolean needReadDetail() {
        return true;
    }

}
