/*
 * Reuses BidPrintCostTabSumConverter unchanged: the CostTabSum type check and the skipping of
 * empty rows both come from the parent.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.mole.bid.xml.converter.BidPrintCostTabSumConverter;
import com.drametia.mole.trans.util.ConvertConfig;

/** Reads a fee row (XH, XMMC, FL, JE) of a bid file being printed into a cost-table total. */
public class BidPrintCostTabSumConverter17 extends BidPrintCostTabSumConverter {

	public BidPrintCostTabSumConverter17(ConvertConfig config) {
		super(config);
	}
}
