/*
 * Keeps the parent's attribute names and order, and takes each value from BidConverterUtil17
 * instead of BidConverterUtil.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.bid.converter.BidMaterialConverter;

/** Writes a material of an exported 2017 bid file: the fields of the 2017 format's material values. */
public class BidMaterialConverter17 extends BidMaterialConverter {

	@Override
	protected String getMaterialValue(Material mate, String field) {
		return BidConverterUtil17.getMaterialValue(mate, field);
	}
}
