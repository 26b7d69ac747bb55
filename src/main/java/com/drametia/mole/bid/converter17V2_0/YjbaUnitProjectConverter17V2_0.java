/*
 * Yjba unit-project converter whose only change is the material quantity.
 */
package com.drametia.mole.bid.converter17V2_0;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.bid.converter17V1_2.BidUnitProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;

public class YjbaUnitProjectConverter17V2_0 extends BidUnitProjectConverter17V1_2 {
	
	public YjbaUnitProjectConverter17V2_0(ConvertConfig config) {
		super(config);
	}

	/**
	 * Adds the GJ quantity for the id to the summed quantity.
	 */
	@Override
	protected double getMateQty(Material mate, long id)
	{
		return mate.getSumQty(id)+mate.getGJQty(id);
	}
}
