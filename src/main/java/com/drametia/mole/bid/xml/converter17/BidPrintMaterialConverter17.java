/*
 * Passes its ConvertConfig to BidPrintMaterialConverter and keeps that parent's Material-only type
 * check and inherited reading unchanged.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.mole.bid.xml.converter.BidPrintMaterialConverter;
import com.drametia.mole.trans.util.ConvertConfig;

/**
 * Material nodes of a bid file being printed: the unit-project converter reads the material
 * tables itself, so a material met elsewhere adds nothing.
 */
public class BidPrintMaterialConverter17 extends BidPrintMaterialConverter {

	public BidPrintMaterialConverter17(ConvertConfig config) {
		super(config);
	}
}
