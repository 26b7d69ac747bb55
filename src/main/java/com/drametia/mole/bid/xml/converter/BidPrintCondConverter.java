/*
 * Adds nothing to XMLCondConverter, giving the print path its own converter class with the same
 * reading and writing.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.mole.bid.xml.base.XMLCondConverter;
import com.drametia.mole.trans.util.ConvertConfig;

/** Reads and writes a fee condition (MC name, NR value) of a bid file being printed. */
public class BidPrintCondConverter extends XMLCondConverter {

	public BidPrintCondConverter(ConvertConfig config) {
		super(config);
	}
}
