/*
 * A quota converter that sets the spec code and name arrays used by the base XMLQuotaConverter and
 * overrides how a quota's price value set is filled. setValueSet turns the fee amounts of a quota
 * node into per-unit values by dividing each by the quantity sl and rounding it, and it zeroes the
 * values when the quantity is zero.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.bid.xml.base.XMLQuotaConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintQuotaConverter extends XMLQuotaConverter {

    public BidPrintQuotaConverter(ConvertConfig config) {
        super(config);
        // The constructor replaces the base class's EXPORT_SPEC_CODES, IMPORT_SPEC_CODES and
        // SPECNAMES; each array has fourteen entries.
        EXPORT_SPEC_CODES = new String[]{
                "2005101"
                ,"2002101"
                ,"2005201"
                ,"2002201"
                ,"2002301"
                ,"2005401"
                ,"2001401"
                ,"2005501"
                ,"2002501"
                ,"2007601"
                ,"2002"
                ,"2012301"
                ,"GJ07"
                ,"2016203"
        };
        IMPORT_SPEC_CODES = new String[]{
                "2005101"
                ,"2002101"
                ,"2005201"
                ,"2002201"
                ,"2002301"
                ,"200540"
                ,"200140"
                ,"2005501"
                ,"2002501"
                ,"2007601"
                ,"2002"
                ,"20123"
                ,"GJ07"
                ,"2016203"
        };

        //这里指的是使用各专业名称
        SPECNAMES = new String[]{
                "TJ05"
                , "TJ02"
                , "ZS05"
                , "ZS02"
                , "AZ02"
                , "SZ05"
                , "SZ01"
                , "YL05"
                , "YL02"
                , "WH07"
                , "XS02"
                , "AZ12"
                , "GJ07"
                , "GJ16"
        };
    }


    /**
     * Reading is left entirely to the base class, which reaches the setValueSet override below.
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return super.unmarshal(reader, context);
    }


    /**
     * Each fee amount read from the node is divided by the quantity sl to give a per-unit price.
     * For example, RGF 1200 with sl 4 stores 300 under RGFHJ.
     */
    @Override
    protected Object setValueSet(Quota quota, HierarchicalStreamReader reader, double sl) {
        ValueSet vs = quota.getPriceValueSet();
        // A zero quantity would make every division below fail, so the listed keys are set to 0
        // and the node's amounts are not read.
        if (sl == 0) {
            //以下定额费用恒为0，使用计价单位转换功能，会出现除0错误
            vs.setValue("RGFHJ", 0.0);
            vs.setValue("CLFHJ", 0.0);
            vs.setValue("YGSBF", 0.0);
            vs.setValue("QGF", 0.0);
            vs.setValue("LR", 0.0);
            vs.setValue("GF", 0.0);
            vs.setValue("SJ", 0.0);
            vs.setValue("FXF", 0.0);
            return quota;
        }


        //人工费
        double rgf = readDecValue(reader, "RGF") / sl;


        //材料费
        double clf = readDecValue(reader, "CLF") / sl;
        //机械费
        double jxf = readDecValue(reader, "JXF") / sl;
        //企管费
        double qgf = readDecValue(reader, "QGF") / sl;
        //利润
        double lr = readDecValue(reader, "LR") / sl;
        //规费
        double gf = readDecValue(reader, "GF") / sl;
        //税金
        double sj = readDecValue(reader, "SJ") / sl;
        //风险费
        double fxf = readDecValue(reader, "FXF") / sl;
        // Each per-unit value is rounded by FuncMath.roundFloatTo with precision -5 before it is
        // stored.
        vs.setValue("RGFHJ", FuncMath.roundFloatTo(rgf, -5));
        vs.setValue("CLFHJ", FuncMath.roundFloatTo(clf, -5));
        vs.setValue("JXFHJ", FuncMath.roundFloatTo(jxf, -5));
        vs.setValue("QGF", FuncMath.roundFloatTo(qgf, -5));
        vs.setValue("LR", FuncMath.roundFloatTo(lr, -5));
        vs.setValue("GF", FuncMath.roundFloatTo(gf, -5));
        vs.setValue("SJ", FuncMath.roundFloatTo(sj, -5));
        vs.setValue("FXF", FuncMath.roundFloatTo(fxf, -5));

        return quota;
    }


    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
