/*
 * Writes a bill listing as XML nodes through an XStream writer and, on import, copies audited
 * quantity, unit price and total from the XML into the listing's audit record. Export emits the
 * display code with a main-item flag, then the name joined with its features, the unit, the
 * quantity, the price and total, and the calculation way. Import runs only when the shared config
 * enables audit import, and it uses the util given to the second constructor.
 */
package com.drametia.mole.tb.converter;

import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.ListingConverter;
import com.drametia.mole.trans.util.ZTBUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 清单转换器 
 */
public class TBListingConverter extends ListingConverter {
    
    /**
     * Set only by the two-argument constructor; readAuditData calls it to get the listing's audit
     * record.
     */
    private ZTBUtil util;
    
    public TBListingConverter(ConvertConfig config) {
        super(config);
    }
    
    public TBListingConverter(ConvertConfig config, ZTBUtil util) {
        super(config);
        this.util = util;
    }

    
    @Override
    protected void exportListingProps(HierarchicalStreamWriter writer, Listing listing) {
        writer.startNode("LISTNO");
        // MAIN is "T" for a main control item and "F" otherwise; with a null display code the
        // LISTNO node is still written, just with no value.
        writer.addAttribute("MAIN", listing.isMainCtrlItem() ? "T" : "F");
        String code = listing.getDispCode();
        if(code != null) {
            writer.setValue(code);
        }
        writer.endNode();
        
        StringBuilder sb = new StringBuilder();
        sb.append(listing.getName());
        //附加上特征描述
        List<String> features = listing.getFeatures();
        if(features != null && !features.isEmpty()) {
            // Each feature goes on its own line after the name, so name "Wall" with features "C20"
            // and "200mm" gives "Wall\nC20\n200mm".
            for(String feature : features) {
                sb.append('\n').append(feature);
            }
        }
        
        ConvertUtil.writeValueNode(writer, "LISTNAME", sb.toString());
        ConvertUtil.writeValueNode(writer, "UNIT", listing.getCalcUnit());
        ConvertUtil.writeValueNode(writer, "QUANTITY", listing.getFormatQty());
        // Unit price and total are rounded to six decimal places before they are written.
        ConvertUtil.writeValueNode(writer, "UNITPRICE", FormatUtil.roundDecimal(listing.getPrice(), 6));
        ConvertUtil.writeValueNode(writer, "SUMPRICE", FormatUtil.roundDecimal(listing.getTotal(), 6));
        ConvertUtil.writeValueNode(writer, "CALCWAY", getCalcType(listing));
    }
    
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return super.unmarshal(reader, context);
    }
    
    @Override
    protected boolean isExportQuota() {
        return true;
    }

    
    @Override
    public void readAuditData(HierarchicalStreamReader reader, Listing listing) {
        if(!config.isAuditImport()) {
            return;
        }
        
        super.readAuditData(reader, listing);
        // After the base class reads its data, the current node name decides which audit field
        // gets the value.
        String nodeName = TbUtil.getCurrentNodeName(reader);
        ListingAudit lstAudit = (ListingAudit) util.getAudit(listing);
        String value = StringUtil.getStringWhetherNull(reader.getValue());
        // Empty or whitespace-only text leaves the audit fields unchanged; any other text must
        // parse as a double.
        if(value.trim().isEmpty()) {
            return;
        }
        //得到审核数量
        if("QUANTITY".equals(nodeName)) {
            lstAudit.setAuditQty(Double.valueOf(value));
        } 
        //得到审核单价
        else if("UNITPRICE".equals(nodeName)) {
            lstAudit.setAuditPrice(Double.valueOf(value));
        } 
        //得到审核合价
        else if("SUMPRICE".equals(nodeName)) {
            lstAudit.setAuditTotal(Double.valueOf(value));
        }
    }
}
