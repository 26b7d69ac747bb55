/*
 * Turns an FBJCostTabSum into flat child values for an XStream export. It follows the same steps
 * as the CostTabSum export but ends with AQWMF alone, with no GF field. The export-listing flag in
 * the config zeroes FL and JE. A rate of 100 writes FL as 0 and JSBF as the bare base expression,
 * and any other rate appends the bracketed rate suffix.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidFBJCostTabSumConverter extends BidAbstractConverter implements Converter{
	
	private ConvertConfig	config;
	
	public BidFBJCostTabSumConverter(ConvertConfig config){
		this.config = config;
	}

	protected String[] getProperties() {
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		FBJCostTabSum costtabsum = (FBJCostTabSum)source;
		
		writerStr(writer, "XH", costtabsum.getSno());
		writerStr(writer, "XMMC", costtabsum.getName());
		if (config.isExportListing()) {
			writerStr(writer, "FL", "0");
			writerStr(writer, "JE", "0");
			if(Math.abs(costtabsum.getRate() - 100) < 0.0000001) {//费率为100
				
				writerStr(writer, "JSBF", costtabsum.getBaseExpression());
			} else {
				writerStr(writer, "JSBF", "["+costtabsum.getBaseExpression()+"]*费率");
			}
		} else {
			// Outside listing mode, a rate within 1e-7 of 100 writes FL as 0 but still writes the
			// real total to JE. Any other rate is written to FL with 3 as the decimal argument,
			// and its total goes to JE with -2.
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
		// AQWMF is always written as 0 and closes the element in both modes.
		writerStr(writer, "AQWMF", "0");
	}

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	public boolean canConvert(Class type) {
		return (FBJCostTabSum.class.equals(type));
	}

}
