/*
 * Extends the bid group-listing converter so that each group listing, after the parent's
 * attributes, also gets its cost breakdown. The labour, material and machinery totals, management
 * fee, profit and tax are read from the group's computed value set and written rounded to two
 * decimal places.
 */
package com.drametia.mole.zbfx.basic.project.converter;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.bid.converter17V1_2.BidGrpListingConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ZBGrpListingConverter extends BidGrpListingConverter17V1_2{

	/**
	 * Decimal places used for all six breakdown values.
	 */
	private static final int FBATTR_ROUND=2;
	
	public ZBGrpListingConverter(ConvertConfig config) {
		super(config);
	}
	
	@Override
	protected void writeAttr(HierarchicalStreamWriter writer,
			GrpListing grplisting, SpecListing speclisting, int dec) {
		// The parent output is written first, so the breakdown values follow the standard
		// attributes.
		super.writeAttr(writer, grplisting, speclisting, dec);
		ValueSet vs = grplisting.getResultValueSet();
		// HJ-suffixed totals are renamed on output, so RGFHJ becomes RGF.
		Double rgf=vs.getValue("RGFHJ");//人工费合计
		Double clf=vs.getValue("CLFHJ");//材料费合计
		Double jxf=vs.getValue("JXFHJ");//机械费合计
		//QGF, LR, SJ 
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

}
