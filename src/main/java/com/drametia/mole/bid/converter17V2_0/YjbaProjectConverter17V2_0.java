/*
 * Exports a project for Yjba with listing export switched off and replaces the bid total
 * attributes. Every price attribute except GCZJ is written as 0. GCZJ and the four JGCLF fields
 * reuse the values captured by the last writeGCZJZC call on this instance.
 */
package com.drametia.mole.bid.converter17V2_0;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.bid.converter17V1_2.BidProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class YjbaProjectConverter17V2_0 extends BidProjectConverter17V1_2
{
	/**
	 * Null until writeGCZJZC has run on this instance.
	 */
	private String writeTotalValue;
	
	private String writeJGCLF;
	public YjbaProjectConverter17V2_0(ConvertConfig config) {
		super(config);
	}
	
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Set before super.marshal so the whole inherited export runs with listing export off.
		config.setExportListing(false);
		super.marshal(source, writer, context);
	}
	
	@Override
	protected void writeGCZJZC(HierarchicalStreamWriter writer, Survey survey, String totalValue, String jgclf)
	{
		//记录总价和甲供材料费, 供 writeZBQDTotalInfo 使用
		writeTotalValue = totalValue;
		writeJGCLF = jgclf;
		super.writeGCZJZC(writer, survey, totalValue, jgclf);
	}
	
	/**
	 * The jgclf argument is not read here; all four JGCLF fields take writeJGCLF.
	 */
	@Override
	protected void writeZBQDTotalInfo(HierarchicalStreamWriter writer, String jgclf)
	{
		writer.addAttribute("ZBKZJ", "0");
		writer.addAttribute("TBZJ", "0");
		writer.addAttribute("HTZJ", "0");
		writer.addAttribute("SSJSJ", "0");
		writer.addAttribute("SDJSJ", "0");
		writer.addAttribute("GCZJ", writeTotalValue);
		writerDecStr(writer, "ZBJGCLF", writeJGCLF);
		writerDecStr(writer, "TBJGCLF", writeJGCLF);
		writerDecStr(writer, "HTJGCLF", writeJGCLF);
		writerDecStr(writer, "JSJGCLF", writeJGCLF);
		writer.addAttribute("TZSY", config.getLastTZSY());
	}
	
}
