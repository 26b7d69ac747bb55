/*
 * Extends the bid caption converter so that each section caption also carries its cost breakdown.
 * For normal and measure captions it writes the parent's output first. It then reads the summed
 * labour, material and machinery costs, the management fee, profit and tax from the caption's
 * computed value set, and writes them rounded to two places. Measure captions also get the
 * composite unit price. Two more writers build placeholder captions whose breakdown values are the
 * text "0". One nests an empty QDXM or DEXM block in DJCS and fills ZJCS from the caption's cost
 * table. The other writes that block directly, with QFTJ and QFBZ taken from the spec listing.
 */
package com.drametia.mole.zbfx.basic.project.converter;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.bid.converter17V1_2.BidCaptionConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ZBCaptionConverter extends BidCaptionConverter17V1_2{
	
	/**
	 * Decimal places for every breakdown value read from a value set in this class.
	 */
	private static final int FBATTR_ROUND=2;
	
	public ZBCaptionConverter(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeFBAttr(HierarchicalStreamWriter writer,
			Caption caption, Project project) {
		super.writeFBAttr(writer, caption, project);
		// The value set holds computed totals; the keys ending in HJ are written out under the
		// shorter names RGF, CLF and JXF.
		ValueSet vs=caption.getResultValueSet();
		Double rgf=vs.getValue("RGFHJ");//人工费合计
		Double clf=vs.getValue("CLFHJ");//材料费合计
        Double jxf=vs.getValue("JXFHJ");//机械费合计
		
		Double qgf=vs.getValue("QGF");//企管费
		Double lr=vs.getValue("LR");//利润
		Double sj=vs.getValue("SJ");//税金
		
		writerDec(writer, "RGF", rgf, FBATTR_ROUND);
		writerDec(writer, "CLF", clf, FBATTR_ROUND);
		writerDec(writer, "JXF", jxf, FBATTR_ROUND);
		
		writerDec(writer, "QGF", qgf, FBATTR_ROUND);
		writerDec(writer, "LR", lr, FBATTR_ROUND);
		writerDec(writer, "SJ", sj, FBATTR_ROUND);
	}

	protected void writeFXcaptionInCS(HierarchicalStreamWriter writer,
			MarshallingContext context, Caption caption, boolean isQuotaPriceType) {
		// The same dec value goes both to the total calculation and to the cost table, so both use
		// one setting.
		int dec = -2;
		writerStr(writer, "FBGCMC", caption.getName());
		writerStr(writer, "ZBMBMC", "");
		// When only the listing is exported, the total is not computed and a literal "0" is
		// written.
		if (this.config.isExportListing()) {
			writerStr(writer, "FBGCFHJ", "0");
		} else {
			Project project = (Project) caption.getRoot();
			// Rounding follows the project's "Total" precision for the caption's owner, not
			// FBATTR_ROUND.
			int captionDec = project.getProjectParam().getPrecision(
					caption.getOwner(), "Total");

			writerDec(writer, "FBGCFHJ", getFXcaptionTotalInCS(caption, dec),
					captionDec);
		}

		// Unlike writeFBAttr, these values are fixed text rather than figures from the value set.
		writerStr(writer, "RGF", "0");
		writerStr(writer, "CLF", "0");
		writerStr(writer, "JXF", "0");
		writerStr(writer, "QGF", "0");
		writerStr(writer, "LR", "0");
		writerStr(writer, "SJ", "0");

		// QFTJ and QFBZ are written as empty elements with no content.
		writer.startNode("QFTJ");
		writer.endNode();

		writer.startNode("QFBZ");
		writer.endNode();

		writer.startNode("DJCS");
		// isQuotaPriceType picks an empty DEXM block; otherwise an empty QDXM block goes in.
		if (!isQuotaPriceType) {
			writeEmptyQDXM(writer);
		} else {
			writeEmptyDEXM(writer);
		}
		writer.endNode();

		writer.startNode("ZJCS");
		// Each entry of the caption's cost table becomes a ZJCSXM item inside ZJCS.
		writeCostTabFromCaption(writer, context, caption, "ZJCSXM", dec);
		writer.endNode();
	}

	@Override
	protected void writeCSAttr(HierarchicalStreamWriter writer,
			MarshallingContext context, Caption caption, Project project,
			int dec) {

		super.writeCSAttr(writer, context, caption, project, dec);
		// Same six values as writeFBAttr, plus ZHDJ, all at two decimal places.
		ValueSet vs = caption.getResultValueSet();
		Double rgf = vs.getValue("RGFHJ");// 人工费合计
		Double clf = vs.getValue("CLFHJ");// 材料费合计
		Double jxf = vs.getValue("JXFHJ");// 机械费合计

		Double qgf = vs.getValue("QGF");// 企管费
		Double lr = vs.getValue("LR");// 利润
		Double sj = vs.getValue("SJ");// 税金

		Double zhdj = vs.getValue("ZHDJ");// 综合单价

		writerDec(writer, "RGF", rgf, FBATTR_ROUND);
		writerDec(writer, "CLF", clf, FBATTR_ROUND);
		writerDec(writer, "JXF", jxf, FBATTR_ROUND);

		writerDec(writer, "QGF", qgf, FBATTR_ROUND);
		writerDec(writer, "LR", lr, FBATTR_ROUND);
		writerDec(writer, "SJ", sj, FBATTR_ROUND);
		writerDec(writer, "ZHDJ", zhdj, FBATTR_ROUND);

	}

	protected void writeCScaption(HierarchicalStreamWriter writer,
			MarshallingContext context, SpecListing speclisting,
			Caption caption, boolean isQuotaPriceType) {
		writerStr(writer, "FBGCMC", caption.getName());
		// The total is always "0" here, with no listing-only check and no calculation.
		writerStr(writer, "FBGCFHJ", "0");// 分项总价
		writerStr(writer, "TZSY", "");// 特征及内容

		writerStr(writer, "RGF", "0");
		writerStr(writer, "CLF", "0");
		writerStr(writer, "JXF", "0");
		writerStr(writer, "QGF", "0");
		writerStr(writer, "LR", "0");
		writerStr(writer, "SJ", "0");

		// Unlike writeFXcaptionInCS, QFTJ and QFBZ come from the spec listing, and the empty item
		// block below has no DJCS wrapper.
		writeQFTJAndQFBZ(writer, context, speclisting);

		if (!isQuotaPriceType) {
			writeEmptyQDXM(writer);
		} else {
			writeEmptyDEXM(writer);
		}

	}
}
