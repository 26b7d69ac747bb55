/*
 * Claims only the Material type and passes its ConvertConfig to XMLMaterialConverter, whose
 * reading it keeps unchanged.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.bid.xml.base.XMLMaterialConverter;
import com.drametia.mole.trans.util.ConvertConfig;

/**
 * Material nodes of a bid file being printed: the unit-project converter reads the material
 * tables itself, so a material met elsewhere adds nothing.
 */
public class BidPrintMaterialConverter extends XMLMaterialConverter {

	public BidPrintMaterialConverter(ConvertConfig config) {
		super(config);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Only Material itself matches, so subclasses of Material are not claimed here.
		return Material.class.equals(type);
	}
}
