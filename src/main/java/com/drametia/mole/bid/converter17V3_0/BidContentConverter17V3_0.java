/*
 * Reads listing content materials and marks a material as provisional (setZD(true)) when its BH
 * code is among the codes held by the config. The listing converter's readZCZM stores such codes
 * through config.addZCContentCode, so only materials read after those ZCZM rows pick up the flag.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidContentConverter17V3_0 extends BidContentConverter17{

	public BidContentConverter17V3_0(ConvertConfig config) {
		super(config);
	}

	@Override
	protected Material readMateInfo(HierarchicalStreamReader reader, Material material ,Project project) {
		material = super.readMateInfo(reader, material, project);
		String code = readStrValue(reader, "BH");
		if (config.getZcContentCodes().contains(code)) {
			material.setZD(true);
		}
		return material;
	}
	
	@Override
	public boolean canConvert(Class type) {
		return Content.class.equals(type);
	}
}
