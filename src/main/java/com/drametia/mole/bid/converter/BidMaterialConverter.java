/*
 * marshal writes each material as attributes in the fixed order of MATERIAL_FIELDS and asks
 * getMaterialValue for each text. Subclasses change only that lookup, as BidMaterialConverter17
 * does.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.cost.business.listing.Material;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/** Writes a material of an exported bid file: code, name, spec, unit, price, category, supply and main flag. */
public class BidMaterialConverter extends BidAbstractConverter implements Converter {

	/**
	 * This order is the attribute order in the written file, so adding or removing a name changes
	 * every exported material.
	 */
	private static final String[] MATERIAL_FIELDS = { "BH", "MC", "GG", "DW", "DJ", "LB", "GYFS", "ZYCL" };

	@Override
	protected String[] getProperties() {
		// Returns null; marshal uses MATERIAL_FIELDS rather than this list.
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Material mate = (Material) source;
		for (String field : MATERIAL_FIELDS) {
			writerStr(writer, field, getMaterialValue(mate, field));
		}
	}

	/** The text of one field of the material, as the bid file format writes it. */
	protected String getMaterialValue(Material mate, String field) {
		return BidConverterUtil.getMaterialValue(mate, field);
	}

	/** Materials are read with the unit project that lists them. */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		// Matches the Material class exactly, not its subclasses.
		return Material.class.equals(type);
	}
}
