/*
 * Extends the step-cost writer so each record gets an empty TZSY, and blank QDXM nodes are
 * produced by BidConverterUtil17V1_2.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.bid.converter17.BidStepCostConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidStepCostConverter17V1_2 extends BidStepCostConverter17 {

	public BidStepCostConverter17V1_2(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeAttr(HierarchicalStreamWriter writer, StepCost stepcost, SpecListing speclisting,
			int dec) {
		super.writeAttr(writer, stepcost, speclisting, dec);
		// TZSY is written after the base attributes and always empty, while the project converter
		// fills it with the project id.
		writerStr(writer, "TZSY", "");
	}

	@Override
	protected void writeBlankQDXM(HierarchicalStreamWriter writer) {
		BidConverterUtil17V1_2.writeBlankNode4QDXM(writer);
	}

}
