/*
 * Writes placeholder XML nodes: an FBFX wrapper around one empty FBGC, and a CSXM wrapper around
 * one empty CSFBGC. Each holds empty names, zero amounts and blank child nodes, written with
 * helpers inherited from BidConverterUtil17V1_2 or called on BidConverterUtil17.
 */
package com.drametia.mole.zbfx.basic.util;

import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidConverterUtil17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ZBConverterUtil extends BidConverterUtil17V1_2{
	/**
	 * 空CSXM节点，作为占位<br>
	 * @param writer
	 * @param config
	 * @param quotaCalcType
	 */
	public static void writeBlankNode4CSXM(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		// startNode and endNode must pair, so the whole CSFBGC is written inside CSXM before CSXM
		// is closed.
		writer.startNode("CSXM");
		writeEmptyCSGC(writer, config, quotaCalcType);
		writer.endNode();
	}
	
	/**
	 * 空CSGC节点<br>
	 * 类似CSXM节点的占位符
	 * @param writer
	 * @param config
	 * @param quotaCalcType
	 */
	public static void writeEmptyCSGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		// Unlike writeFBGC, this writes no ZBMBMC, leaves TZSY empty instead of using
		// config.getLastTZSY(), and always adds blank DECS and ZJCS children, passing
		// quotaCalcType on to the DECS writer.
		writer.startNode("CSFBGC");
		writerStr(writer, "FBGCMC", "");
		writerStr(writer, "FBGCFHJ", "0");
		writerStr(writer, "TZSY", "");
		//RGF 人工费
		writerStr(writer, "RGF", "0");
		//CLF 材料费
		writerStr(writer, "CLF", "0");
		//JXF 机械费
		writerStr(writer, "JXF", "0");
		writerStr(writer, "QGF", "0");
		//LR 利润
		writerStr(writer, "LR", "0");
		//SJ 税金
		writerStr(writer, "SJ", "0");
		writeNode(writer,"QFTJ");
		writeNode(writer,"QFBZ");
		writeBlankNode4DECS(writer, config, quotaCalcType);
		BidConverterUtil17.writeBlankNode4ZJCS(writer, config);
		writer.endNode();
	}
	
	/**
	 * 空FBFX节点，作为占位<br>
	 */
	public static void writeBlankNode4FBFX(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		writer.startNode("FBFX");
		writeFBGC(writer, config, quotaCalcType);
		writer.endNode();
	}
	
	/**
	 * 空FBGC节点<br>
	 * @param writer
	 * @param config
	 * @param quotaCalcType
	 */
	public static void writeFBGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		//分部分项
		writer.startNode("FBGC");
		writerStr(writer, "FBGCMC", "");
		writerStr(writer, "ZBMBMC", "");
		writerStr(writer, "FBGCFHJ", "0");
		writerStr(writer, "TZSY", config.getLastTZSY());
		//RGF 人工费
		writerStr(writer, "RGF", "0");
		//CLF 材料费
		writerStr(writer, "CLF", "0");
		//JXF 机械费
		writerStr(writer, "JXF", "0");
		writerStr(writer, "QGF", "0");
		//LR 利润
		writerStr(writer, "LR", "0");
		//SJ 税金
		writerStr(writer, "SJ", "0");
		writeNode(writer,"QFTJ");
		writeNode(writer,"QFBZ");
		//定额项目
		if ( quotaCalcType ){
			BidConverterUtil17.writeBlankNode4DEXM(writer);
		}else{
			//清单项目
			writeBlankNode4QDXM(writer);
		}
		writer.endNode();
	}
	
}
