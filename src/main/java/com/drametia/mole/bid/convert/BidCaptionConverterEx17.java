/*
 * Reads the ZJCS element by stepping into each of its children in turn, handing the child to
 * readZJCSXM with the given cost tab, and moving back up afterwards so the reader stays at the
 * same depth.
 */
package com.drametia.mole.bid.convert;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.mole.bid.converter17.BidCaptionConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidCaptionConverterEx17 extends BidCaptionConverter17 {

	public BidCaptionConverterEx17(ConvertConfig config) {
		super(config);
	}

	protected void readZJCS(HierarchicalStreamReader reader,CostTab csCostTab) {
		while(reader.hasMoreChildren()) {
			reader.moveDown();
			readZJCSXM(csCostTab, reader);
			reader.moveUp();
		}
	}	
}
