/*
 * Converts quota nodes for the 17 print format, relying mostly on XMLQuotaConverter. The
 * constructor replaces the spec-code and spec-name tables with this format's values. setValueSet
 * fills the quota's price value set from the node's cost attributes. readDetail lifts the risk fee
 * out of a ZHDJZC breakdown.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.bid.xml.base.XMLQuotaConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintQuotaConverter17 extends XMLQuotaConverter {

	public BidPrintQuotaConverter17(ConvertConfig config) {
		super(config);
		// Each of the three arrays holds 20 entries, listed position by position. Some import
		// codes are shorter prefixes of the export code at the same position, for example 20173
		// against 2017301.
		EXPORT_SPEC_CODES = new String[] { "2017101", "2017102", "2017103",
				"2017301", "2017401", "2017501", "2005101", "2002101",
				"2005201", "2002201", "2002301", "2005401", "2001401",
				"2005501", "2002501", "2007601", "2002", "2012301", "GJ07",
				"2016203" };

		IMPORT_SPEC_CODES = new String[] { "2017101", "2017102", "2017103",
				"20173", "201740", "2017501", "2005101", "2002101", "2005201",
				"2002201", "2002301", "200540", "200140", "2005501", "2002501",
				"2007601", "2002", "20123", "GJ07", "2016203" };

		SPECNAMES = new String[] { "TJ17", "GZ17", "ZP17", "AZ17", "SZ17",
				"YL17", "TJ05", "TJ02", "ZS05", "ZS02", "AZ02", "SZ05", "SZ01",
				"YL05", "YL02", "WH07", "XS02", "AZ12", "GJ07", "GJ16" };
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return super.unmarshal(reader, context);
	}

	@Override
	protected Object setValueSet(Quota quota, HierarchicalStreamReader reader,
			double sl) {
		// Nine attributes are each rounded by FuncMath.roundFloatTo with -5 and written into the
		// quota's price value set. RGF, CLF, SBF and JXF are stored as RGFHJ, CLFHJ, YGSBF and
		// JXFHJ; the other five keep their attribute name as the key.
		ValueSet vs = quota.getPriceValueSet();
		double rgf = readDecValue(reader, "RGF");
		double clf = readDecValue(reader, "CLF");
		double sbf = readDecValue(reader, "SBF");
		double jxf = readDecValue(reader, "JXF");
		double qgf = readDecValue(reader, "QGF");
		double lr = readDecValue(reader, "LR");// 利润
		double gf = readDecValue(reader, "GF");
		double sj = readDecValue(reader, "SJ");// 税金
		double fxf = readDecValue(reader, "FXF");// 风险费
		vs.setValue("RGFHJ", FuncMath.roundFloatTo(rgf, -5));
		vs.setValue("CLFHJ", FuncMath.roundFloatTo(clf, -5));
		vs.setValue("YGSBF", FuncMath.roundFloatTo(sbf, -5));
		vs.setValue("JXFHJ", FuncMath.roundFloatTo(jxf, -5));
		vs.setValue("QGF", FuncMath.roundFloatTo(qgf, -5));
		vs.setValue("LR", FuncMath.roundFloatTo(lr, -5));
		vs.setValue("GF", FuncMath.roundFloatTo(gf, -5));
		vs.setValue("SJ", FuncMath.roundFloatTo(sj, -5));
		vs.setValue("FXF", FuncMath.roundFloatTo(fxf, -5));

		return quota;
	}

	public boolean canConvert(Class type) {
		return super.canConvert(type);
	}

	@Override
	protected void readDetail(Quota quota, HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// Nodes other than ZHDJZC are ignored. Inside ZHDJZC, only the FYXM child whose XMMC is
		// "风险费" is used, and its JE is written to FXF without the rounding that setValueSet
		// applies.
		if ("ZHDJZC".equals(reader.getNodeName())) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				if ("FYXM".equals(reader.getNodeName())) {
					String xm = reader.getAttribute("XMMC");
					if ("风险费".equals(xm)) {
						double fxf = readDecValue(reader, "JE");
						quota.getPriceValueSet().setValue("FXF", fxf);
					}
				}
				reader.moveUp();
			}
			return;
		}
	}

	@Override
	protected boolean needReadDetail() {
		return true;
	}

}
