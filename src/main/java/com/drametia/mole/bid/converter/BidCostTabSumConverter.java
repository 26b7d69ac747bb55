/*
 * Turns a CostTabSum into flat child values for an XStream export. Each value goes out under a
 * field code through the inherited writerStr and writerDec helpers. The config's export-listing
 * flag chooses between a zeroed form and a form that carries the real rate and total, and the rate
 * decides how JSBF is written.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidCostTabSumConverter extends BidAbstractConverter implements Converter{
	
	private ConvertConfig	config;
	
	public BidCostTabSumConverter(ConvertConfig config){
		this.config = config;
	}

	protected String[] getProperties() {
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		CostTabSum costtabsum = (CostTabSum)source;
		writerStr(writer, "XH", costtabsum.getSno());
		writerStr(writer, "XMMC", costtabsum.getName());
		// In listing export mode FL and JE are always the string 0, and only JSBF depends on the
		// rate.
		if (config.isExportListing()) {
			writerStr(writer, "FL", "0");
			writerStr(writer, "JE", "0");
			// The rate counts as 100 when it is within 1e-7 of it, so 99.99999995 takes this
			// branch and 99.9 does not. Any other rate wraps the base expression in brackets and
			// appends the rate literal, so A+B becomes [A+B]*费率.
			if(Math.abs(costtabsum.getRate() - 100) < 0.0000001) {//费率为100
				
				writerStr(writer, "JSBF", costtabsum.getBaseExpression());
			} else {
				writerStr(writer, "JSBF", "["+costtabsum.getBaseExpression()+"]*费率");
			}
		} else {
			if(Math.abs(costtabsum.getRate() - 100) < 0.0000001) {//费率为100
				writerStr(writer, "FL", "0");
				writerDec(writer, "JE", costtabsum.getTotal(),
						-2);
				writerStr(writer, "JSBF", costtabsum.getBaseExpression());
			} else {
				writerDec(writer, "FL", costtabsum.getRate(),
						3);
				writerDec(writer, "JE", costtabsum.getTotal(),
						-2);
				writerStr(writer, "JSBF", "["+costtabsum.getBaseExpression()+"]*费率");
			}
		}
		
		// AQWMF and GF are written as 0 in both modes.
		writerStr(writer, "AQWMF", "0");
		writerStr(writer, "GF", "0");
	}

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	public boolean canConvert(Class type) {
		return (CostTabSum.class.equals(type));
	}

}
