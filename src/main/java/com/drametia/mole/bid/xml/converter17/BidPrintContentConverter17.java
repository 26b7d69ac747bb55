/*
 * Passes its ConvertConfig to BidPrintContentConverter and inherits every step from it, so any
 * change to how rows are read belongs in that parent.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.mole.bid.xml.converter.BidPrintContentConverter;
import com.drametia.mole.trans.util.ConvertConfig;

/**
 * Reads a labour, material or machine row (BH, MC, GG, DW, DJ, SL) of a 2017 bid file being printed
 * into a content of the quota being read; its material joins the project material list.
 */
public class BidPrintContentConverter17 extends BidPrintContentConverter {

	public BidPrintContentConverter17(ConvertConfig config) {
		super(config);
	}
}
