package com.drametia.mole.bid.converter17;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/** Writes a material of an exported bid file: code, name, spec, unit, price, category, supply and main flag. */
public class BidMaterialConverter17 extends BidAbstractConverter implements Converter {

	@Override
	protected String[] getProperties() {
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Material mate = (Material) source;
		writerStr(writer, "BH", BidConverterUtil17.getMaterialValue(mate, "BH"));
		writerStr(writer, "MC", BidConverterUtil17.getMaterialValue(mate, "MC"));
		writerStr(writer, "GG", BidConverterUtil17.getMaterialValue(mate, "GG"));
		writerStr(writer, "DW", BidConverterUtil17.getMaterialValue(mate, "DW"));
		writerStr(writer, "DJ", BidConverterUtil17.getMaterialValue(mate, "DJ"));
		writerStr(writer, "LB", BidConverterUtil17.getMaterialValue(mate, "LB"));
		writerStr(writer, "GYFS", BidConverterUtil17.getMaterialValue(mate, "GYFS"));
		writerStr(writer, "ZYCL", BidConverterUtil17.getMaterialValue(mate, "ZYCL"));
	}

	/** Materials are read with the unit project that lists them. */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return Material.class.equals(type);
	}
}
