/*
 * Static helpers that write placeholder XML nodes with empty strings and zero amounts, so an
 * export keeps the full node hierarchy when a section has no data. writeBlankNode4DXGC nests a
 * blank DWGC, which writes, in order, the fee summary, sub-items, measures (CSXM, then CSFBGC with
 * DJCS and ZJCS), other items (QTXM), main materials and the summary node. Some of those pieces
 * come from BidConverterUtil17 and BidConverterUtil17V1_2. quotaCalcType chooses a quota (DEXM) or
 * listing (QDXM) placeholder under DJCS. Each helper writes into whatever node the writer
 * currently has open, and closes every node it opens.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidConverterUtil17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.FormatUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidConverterUtil17V3_0 {

	/**
	 * 写入单项工程空节点
	 * @param writer
	 */
	public static void writeBlankNode4DXGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		writer.startNode("DXGC");
		writerStr(writer, "XH", "");
		writerStr(writer, "DXGCMC", "");
		writerStr(writer, "ZBMBMC", "");
		writerStr(writer, "TZSY", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "AQWMF", "0");
		writeBlankNode4DWGC(writer, config, quotaCalcType);
		writer.endNode();
	}
	
	/**
	 * Math.abs lets callers pass a negative precision: dec -2 rounds to 2 places just as dec 2
	 * does.
	 */
	protected static void writerDec(HierarchicalStreamWriter writer, String name, double value,int dec) {
		writer.addAttribute(name, FormatUtil.roundDecimal(value, Math.abs(dec)));
	}

	/**
	 * A null value becomes an empty attribute, so the attribute is always present in the output.
	 */
	protected static void writerStr(HierarchicalStreamWriter writer, String name, String value) {
		if (value != null) {
			writer.addAttribute(name, value);
		}else {
			writer.addAttribute(name, "");
		}
	}
	/**
	 * Writes an element with no attributes and no children.
	 */
	protected static void writeNode(HierarchicalStreamWriter writer, String nodeName) {
		writer.startNode(nodeName);
		writer.endNode();
	}

	/**
	 * 写入单位工程空节点
	 * @param writer
	 */
	public static void writeBlankNode4DWGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		writer.startNode("DWGC");
		writerStr(writer, "XH", "");
		writerStr(writer, "DWGCMC", "");
		writerStr(writer, "ZBMBMC", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "AQWMF", "0");
		writerStr(writer, "ZYLB", "");
		writerStr(writer, "JGXXSY", "");
		writerStr(writer, "TZSY", "");
		// All DWGC attributes are added above, before the first child node is started, because
		// attributes attach to the element that is currently open.
		BidConverterUtil17.writeBlankNode4DWGCF(writer);
		BidConverterUtil17V1_2.writeBlankNode4FBFX(writer,config,quotaCalcType);
		writeBlankNode4CSXM(writer,config,quotaCalcType);
		writeBlankNode4QTXM(writer,config);
		writeBlankZYCLSB(writer);
		BidConverterUtil17.writeBlankNode4GLJHZ(writer);
		writer.endNode();
	}

	/**
	 * 写入其他项目空节点
	 * @param writer
	 */
	public static void writeBlankNode4QTXM(HierarchicalStreamWriter writer, ConvertConfig config) {
		// The QTXM children are written in a fixed order, and most of them carry a fixed Chinese
		// item name as XMMC.
		writer.startNode("QTXM");
		writeBlankNode4QTFY(writer, config, "QTXMFHZ", "QTXMFZC");
		writeBlankNode4QTFYZDJE(writer, config);
		writeBlankNOde4QTFYZC(writer, config, "MNQDBKYJF", "模拟清单不可遇见费");
		writeNode(writer, "ZLJE");
		writeNode(writer, "ZYZGJ");
		writeNode(writer, "ZCBF");
		writeBlankNOde4QTFYZC(writer, config, "YZGCZJF", "优质工程增加费");
		writeBlankNOde4QTFYZC(writer, config, "SDDEGQZJF", "缩短定额工期增加费");
		writeBlankNOde4QTFYZC(writer, config, "YCJKXTZLF", "远程监控系统租赁费");
		writeBlankNOde4QTFYZCFBRJCF(writer, config, "FBRJCF", "发包人检测费");
		writeBlankNOde4QTFYZC(writer, config, "GCZYCBPWF", "工程噪音超标排污费");
		writeBlankNOde4QTFYZC(writer, config, "ZTSNF", "渣土收纳费");
		writer.endNode();
	}


	/**
	 * This variant writes only XMMC, JSJC, FL and JE, without the code, feature, unit, rule and
	 * content attributes that writeBlankNOde4QTFYZC adds.
	 */
	protected static void writeBlankNOde4QTFYZCFBRJCF(HierarchicalStreamWriter writer, ConvertConfig config,
			String nodeName, String string) {
		writer.startNode(nodeName);
		writerStr(writer, "XMMC", string);
		writerStr(writer, "JSJC", "0");
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}

	protected static void writeBlankNOde4QTFYZC(HierarchicalStreamWriter writer, ConvertConfig config,
			String nodeName, String string) {
		writer.startNode(nodeName);
		writerStr(writer, "XMBM", "");
		writerStr(writer, "XMMC", string);
		writerStr(writer, "XMTZ", "");
		writerStr(writer, "JLDW", "");
		writerStr(writer, "GCLJSGZ", "");
		writerStr(writer, "GZNR", "");
		writerStr(writer, "JSJC", "0");
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}

	/**
	 * 写入其他费用空节点
	 * @param writer
	 */
	public static void writeBlankNode4QTFY(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName, String childnodeName) {
		// Only nodeName "QTXMFHZ" gets a child; for any other name the element stays empty and
		// childnodeName is ignored.
		writer.startNode(nodeName);
		//其他项目需要有一个费用组成
		if (nodeName.equals("QTXMFHZ")) {
			writeBlankNode4QTFYZC(writer,config,childnodeName);
		}
		writer.endNode();
	}
	
	/**
	 * 写入其他费用费用组成
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4QTFYZC(HierarchicalStreamWriter writer, ConvertConfig config, String nodeName) {
		writer.startNode(nodeName);
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "GZNR", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "BZ", "");
		writer.endNode();
	}
	
	/**
	 * 写入措施项目空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4CSXM(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		writer.startNode("CSXM");
		writeEmptyCSGC(writer, config, quotaCalcType);
		writer.endNode();
	}

	/**
	 * 写入措施工程空节点
	 * @param writer
	 */
	public static void writeEmptyCSGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		// CSFBGC holds empty QFTJ and QFBZ elements, followed by a DJCS block and a ZJCS block.
		writer.startNode("CSFBGC");
		writerStr(writer, "FBGCMC", "");
		writerStr(writer, "FBGCFHJ", "0");
		writerStr(writer, "TZSY", "");
		writeNode(writer, "QFTJ");
		writeNode(writer, "QFBZ");
		writeBlankNode4DECS(writer, config, quotaCalcType);
		writeBlankNode4ZJCS(writer, config);
		writer.endNode();
	}

	/**
	 * 写入单价措施空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4DECS(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
		writer.startNode("DJCS");
		// true writes the blank DEXM from BidConverterUtil17; false writes this class's blank
		// QDXM.
		if (quotaCalcType) {
			BidConverterUtil17.writeBlankNode4DEXM(writer);
		}else {
			writeBlankNode4QDXM(writer);
		}
		writer.endNode();
	}

	/**
	 * 写入直接措施空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4ZJCS(HierarchicalStreamWriter writer, ConvertConfig config) {
		writer.startNode("ZJCS");
		writeBlankNode4ZJCSXM(writer,config);
		writer.endNode();
	}

	/**
	 * 写入清单单价措施空节点
	 * @param writer
	 */
	public static void writeBlankNode4QDXM(HierarchicalStreamWriter writer) {
		writer.startNode("QDXM");
		writerStr(writer, "XMBM", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JLDW", "");
		writerStr(writer, "GCSL", "0");
		writerStr(writer, "ZHDJ", "0");
		writerStr(writer, "HJ", "0");
		writerStr(writer, "GZNR", "0");
		writerStr(writer, "XMTZ", "");
		writerStr(writer, "JSGZ", "");
		writerStr(writer, "RGF", "0");
		writerStr(writer, "CLF", "0");
		writerStr(writer, "SBF", "0");
		writerStr(writer, "JXF", "0");
		writerStr(writer, "QGF", "0");
		writerStr(writer, "LR", "0");
		writerStr(writer, "GF", "0");
		writerStr(writer, "SJ", "0");
		writerStr(writer, "ZJFS", "");
		writerStr(writer, "ZYXM", "false");
		writerStr(writer, "ZBJSLB", "");
		writer.endNode();
	}

	/**
	 * 空工程费用汇总
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4GCFYHZ(HierarchicalStreamWriter writer, ConvertConfig config) {
		writer.startNode("GCFYHZ");
		writerStr(writer, "ZJ", "0");
		// The GCFYXM child comes from BidConverterUtil17's writeBlankNode4QTFYZC, not from the
		// same-named method in this class, so its attributes follow that class.
		BidConverterUtil17.writeBlankNode4QTFYZC(writer,config,"GCFYXM");
		writeBlankNode4ZDJEHZ(writer, config);
		writer.endNode();
	}

	/**
	 * 空工程费用项目
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4GCFYXM(HierarchicalStreamWriter writer, ConvertConfig config) {
		BidConverterUtil17.writeBlankNode4QTFYZC(writer,config,"GCFYXM");
	}

	/**
	 * 写入ZDJEHZ空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4ZDJEHZ(HierarchicalStreamWriter writer, ConvertConfig config) {
		writer.startNode("ZDJEHZ");
		writerStr(writer, "HJ", "0");
		BidConverterUtil17.writeBlankNode4QTFYZC(writer,config,"ZDJEXM");
		writer.endNode();
	}

	/**
	 * 空费用节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4GCFY(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName, String childrenNodeName, String attributeName) {
		// Writes a generic total node: attributeName is set to "0" and one blank child is written
		// through writeBlankNode4FYZC. JAGCFHZ and JSQTF both call it with "HJ".
		writer.startNode(nodeName);
		writerStr(writer, attributeName, "0");
		writeBlankNode4FYZC(writer,config,childrenNodeName);
		writer.endNode();
	}

	/**
	 * 写入KCF类空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4KCF(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName, String childnodeName) {
		// KCF and SJF nodes both carry the shared FYZC attributes on the parent. The KCF child is
		// a quantity and price row, while the SJF child is a plain FYZC row.
		writer.startNode(nodeName);
		writeBlankNode4FYZCAttribute(writer);
		writeBlankNode4KCFItem(writer,config,childnodeName);
		writer.endNode();
	}

	/**
	 * 写入SJF类空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4SJF(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName, String childnodeName) {
		writer.startNode(nodeName);
		writeBlankNode4FYZCAttribute(writer);
		writeBlankNode4FYZC(writer,config,childnodeName);
		writer.endNode();
	}

	/**
	 * 写入JAGCFHZ空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4JAGCFHZ(HierarchicalStreamWriter writer, ConvertConfig config) {
		writeBlankNode4GCFY(writer,config,"JAGCFHZ","JAGCFXM","HJ");
	}

	/**
	 * 空设备费
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4SBF(HierarchicalStreamWriter writer, ConvertConfig config) {
		// The element is named SBGZF and holds an HJ total plus one blank SBXM equipment row.
		writer.startNode("SBGZF");
		writerStr(writer, "HJ", "0");
		writeBlankNode4SBFZC(writer,config,"SBXM");
		writer.endNode();
	}

	private static void writeBlankNode4SBFZC(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName) {
		writer.startNode(nodeName);
		writerStr(writer, "XH", "");
		writerStr(writer, "SBMC", "");
		writerStr(writer, "GGXH", "");
		writerStr(writer, "DW", "");
		// Quantity and the two unit prices are written as "0.0", while the HJ total is "0".
		writerStr(writer, "SL", "0.0");
		writerStr(writer, "SBDJ", "0.0");
		writerStr(writer, "ZHDJ", "0.0");
		writerStr(writer, "HJ", "0");
		writerStr(writer, "ZD", "");
		writer.endNode();
	}

	/**
	 * 写入JSQTF空节点
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4JSQTF(HierarchicalStreamWriter writer, ConvertConfig config) {
		writeBlankNode4GCFY(writer,config,"JSQTF","JSQTFXM","HJ");
	}


	/**
	 * 空费用组成
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4FYZC(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName) {
		writer.startNode(nodeName);
		writeBlankNode4FYZCAttribute(writer);
		writer.endNode();
	}

	/**
	 * Opens no node of its own, so the caller must already have started the element that receives
	 * these attributes.
	 */
	private static void writeBlankNode4FYZCAttribute(HierarchicalStreamWriter writer) {
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "XMNR", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "ZD", "");
	}

	/**
	 * 空直接措施项目
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4ZJCSXM(HierarchicalStreamWriter writer, ConvertConfig config) {
		writer.startNode("ZJCSXM");
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "GZNR", "");
		writerStr(writer, "JSS", "");
		writerDec(writer, "JSJC", 0, 0);
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}

	/**
	 * 写入KCF类空子项
	 * @param writer
	 * @param config
	 */
	public static void writeBlankNode4KCFItem(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName) {
		writer.startNode(nodeName);
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "GZNR", "");
		writerStr(writer, "JLDW", "");
		writerStr(writer, "GCL", "0");
		writerStr(writer, "DJ", "0");
		writerStr(writer, "HJ", "0");
		writer.endNode();
	}
	
	/**
	 * 写入主要材料设备空节点
	 * @param writer
	 */
	public static void writeBlankZYCLSB(HierarchicalStreamWriter writer) {
		// Writes two sibling nodes, JGCL and ZYGLJ, at the current level rather than under one
		// wrapper.
		writer.startNode("JGCL");
		writerStr(writer, "JGCLFHJ", "0");
		writer.endNode();

		writer.startNode("ZYGLJ");
		writerStr(writer, "LJBL", "0");
		writeBlankNode4ZYCLSBSubNode(writer, "ZYCL");
		writeBlankNode4ZYCLSBSubNode(writer, "ZYSB");
		writeBlankNode4ZYCLSBSubNode(writer, "ZYJX");
		writer.endNode();
	}

	/**
	 * 写入主要材料设备空子节点
	 * @param writer
	 */
	protected static void writeBlankNode4ZYCLSBSubNode(HierarchicalStreamWriter writer, String nodeName) {
		writer.startNode(nodeName);
		writerStr(writer, "XH", "");
		writerStr(writer, "MC", "");
		writerStr(writer, "DW", "");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}
	
	/**
	 * 写入其他项目ZDJE空节点
	 * @param writer
	 */
	public static void writeBlankNode4QTFYZDJE(HierarchicalStreamWriter writer, ConvertConfig config) {
		// Unlike the blank QTFYZC row, this row has no GZNR attribute.
		writer.startNode("ZDJE");
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "BZ", "");
		writer.endNode();
	}
	
}
