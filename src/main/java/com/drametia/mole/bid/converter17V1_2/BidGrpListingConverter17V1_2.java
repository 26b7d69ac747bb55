/*
 * Writes and reads 费用项目 spec listings for the V1.2 bid format. Export adds the ZBMBMC template
 * name and puts the spec listing id in TZSY. Import creates an FX spec listing named by FBGCMC,
 * stores ZBMBMC on it, and leaves child parsing to the inherited readGrpListing.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.bid.converter17.BidGrpListingConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 1vs1，专业工程费用项目写对象与待转换xml编写，V1_2对象有zbTempName字段，待转换是ZBMBMC字段
 */
public class BidGrpListingConverter17V1_2 extends BidGrpListingConverter17 {
    public BidGrpListingConverter17V1_2(ConvertConfig config) {
        super(config);
    }

    // V1_2增加导出"招标模板名称"属性zbtempName
    @Override
    protected void writeAttr(HierarchicalStreamWriter writer, GrpListing grplisting, SpecListing speclisting,
            int noUseOldDec) {
        super.writeAttr(writer, grplisting, speclisting, noUseOldDec);
        // ZBMBMC comes from the spec listing, not from the group listing being written.
        writerStr(writer, "ZBMBMC", speclisting.getZbTempName());
    }

    @Override
    protected void writeBlankQDXM(HierarchicalStreamWriter writer) {
        BidConverterUtil17V1_2.writeBlankNode4QDXM(writer);
    }

    // 专业工程-费用项目
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = readName(reader);
        // A missing or empty name creates nothing and returns null before any child is read.
        if (name == null || "".equals(name)) {
            return null;
        }
        SpecListing speclisting = BidProjectHelper.bidprojectCtrl.addSpecListing(name, "FX");
        speclisting.setZbTempName(reader.getAttribute("ZBMBMC"));
        return readGrpListing(reader, context, speclisting);
    }

    /**
     * Overriding this changes which attribute names the spec listing; unmarshal rejects a null or
     * empty result.
     */
    protected String readName(HierarchicalStreamReader reader) {
        return reader.getAttribute("FBGCMC");
    }
    
    //1vs1，写待转换xml '特征说明'元素
    @Override
    protected void writeTZSY(HierarchicalStreamWriter writer,SpecListing speclisting)
    {
    	// The numeric id is written in place of feature text; for example, id 7 becomes "7".
    	writerStr(writer, "TZSY", String.valueOf(speclisting.getId()));
    }
}
