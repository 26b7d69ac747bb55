/*
 * Turns one fee row of a bid file being printed into a CostTabSum during XStream reading. The
 * row's two text fields decide whether an object is made at all, and the rate and amount are read
 * as decimals only once it is.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.mole.bid.xml.base.XMLBaseConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/** Reads a fee row (XH, XMMC, FL, JE) of a bid file being printed into a cost-table total. */
public class BidPrintCostTabSumConverter extends XMLBaseConverter {

	public BidPrintCostTabSumConverter(ConvertConfig config) {
		super(config);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Uses exact class equality, so a subclass of CostTabSum is not claimed by this converter.
		return CostTabSum.class.equals(type);
	}

	/** A row with neither number nor name gives no total. */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String sno = readStrValue(reader, "XH");
		String name = readStrValue(reader, "XMMC");
		// Only a row with both fields empty is skipped. A row with a name but no number, or a
		// number but no name, still becomes a total.
		if (sno.length() == 0 && name.length() == 0) {
			return null;
		}
		CostTabSum costTabSum = new CostTabSum();
		costTabSum.setSno(sno);
		costTabSum.setName(name);
		costTabSum.setRate(readDecValue(reader, "FL"));
		costTabSum.setTotal(readDecValue(reader, "JE"));
		return costTabSum;
	}
}
