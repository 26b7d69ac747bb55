/*
 * Keeps the parent sub-project converter unchanged except for empty unit projects, which are
 * written by BidConverterUtil17V3_0.writeBlankNode4DWGC using the config and the quota price type
 * flag.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.mole.bid.converter17V2_1.BidSubProjectConverter17V2_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidSubProjectConverter17V3_0 extends BidSubProjectConverter17V2_1 {

	public BidSubProjectConverter17V3_0(ConvertConfig config) {
		super(config);
	}

	/**
	 * 写出空的单位工程节点
	 */
	@Override
	protected void writeEmptyUnitProject(HierarchicalStreamWriter writer, boolean quotaPriceType) {
		BidConverterUtil17V3_0.writeBlankNode4DWGC(writer, config, quotaPriceType);
	}
}
