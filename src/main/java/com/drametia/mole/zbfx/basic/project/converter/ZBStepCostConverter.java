/*
 * Extends the bid step-cost converter so that each step cost, after the parent's attributes, also
 * gets its cost breakdown and composite unit price. The values are read from the step cost's
 * computed value set and written at two decimal places.
 */
package com.drametia.mole.zbfx.basic.project.converter;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.bid.converter17V1_2.BidStepCostConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ZBStepCostConverter extends BidStepCostConverter17V1_2 {

	/**
	 * Decimal places for all seven values; being static, one value serves every instance.
	 */
	private static int FBATTR_ROUND = 2;
	public ZBStepCostConverter(ConvertConfig config) {
		super(config);
	}
	
	@Override
	protected void writeAttr(HierarchicalStreamWriter writer,
			StepCost stepcost, SpecListing speclisting, int dec) {
		// Parent attributes come first; the seven values below follow in a fixed order.
		super.writeAttr(writer, stepcost, speclisting, dec);
		ValueSet vs = stepcost.getResultValueSet();
		// RGFHJ 人工费合计
		// CLFHJ 材料费合计
		// JXFHJ 机械费合计
		// QGF 企管费
		// LR 利润
		// SJ 税金
		// ZHDJ 综合单价
		writerDec(writer, "RGF", vs.getValue("RGFHJ"),
				FBATTR_ROUND);
		writerDec(writer, "CLF", vs.getValue("CLFHJ"),
				FBATTR_ROUND);
		writerDec(writer, "JXF", vs.getValue("JXFHJ"),
				FBATTR_ROUND);
		writerDec(writer, "QGF", vs.getValue("QGF"),
				FBATTR_ROUND);
		writerDec(writer, "LR", vs.getValue("LR"),
				FBATTR_ROUND);
		writerDec(writer, "SJ", vs.getValue("SJ"),
				FBATTR_ROUND);
		// ZHDJ is the only key written under its own name; the HJ totals drop the suffix.
		writerDec(writer, "ZHDJ", vs.getValue("ZHDJ"),
				FBATTR_ROUND);
	}
}
