/*
 * Adds nothing to XMLCondConverter but its own class: the ConvertConfig is passed straight up and
 * all reading and writing is inherited.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.mole.bid.xml.base.XMLCondConverter;
import com.drametia.mole.trans.util.ConvertConfig;

/** Reads and writes a fee condition (MC name, NR value) of a bid file being printed. */
public class BidPrintCondConverter17 extends XMLCondConverter {

	public BidPrintCondConverter17(ConvertConfig config) {
		super(config);
	}
}
