/*
 * Serializes a GCTZManager with XStream into a fixed GCZJZB element tree of cost indicator nodes.
 * Every leaf text is a bracketed expression built by formatExp, not a value read from the object.
 * marshal opens GCZJZB and calls writeAttr. It then writes the overall ZJZB block and two ZYGCZB
 * blocks, one for building works (建筑工程) and one for installation works (安装工程). Each block passes
 * LinkedHashMaps of item name to expression down to shared writers, which nest DWZJZB/ZZJBL
 * breakdowns or GCLZB/FYZB details under every item. The writers share only the streaming writer,
 * so each startNode must be closed by its own endNode in the same method for the tree to nest
 * correctly.
 */
package com.drametia.mole.bid.converter17V2_0;

import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YjbaGCZJZBConverterV2_0 extends BidAbstractConverter implements Converter {

	/**
	 * Format pattern used by formatExp; the %s is replaced by the expression, so the result is
	 * always wrapped in square brackets.
	 */
	public static final String ATTR_EXP = "[%s]";

	/**
	 * Uses equals, so only GCTZManager itself matches; a subclass of it is not handled by this
	 * converter.
	 */
	@Override
	public boolean canConvert(Class type) {
		return type.equals(GCTZManager.class);
	}

	/**
	 * Writes nothing here; it is called right after GCZJZB opens, so output from an override in a
	 * subclass would come before ZJZB.
	 */
	protected void writeAttr(HierarchicalStreamWriter writer, MarshallingContext context) {

	}

	/**
	 * Wraps an expression via ATTR_EXP, e.g. "建筑.JE/工程.JZMJ" becomes "[建筑.JE/工程.JZMJ]"; a null
	 * value becomes "[null]" because String.format prints null as text.
	 */
	protected String formatExp(String value) {
		return String.format(ATTR_EXP, value);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}

	/**
	 * obj is not read, so the output is the same fixed tree for any GCTZManager. The call order
	 * here fixes the child order under GCZJZB: writeAttr output, ZJZB, the building ZYGCZB, then
	 * the installation ZYGCZB.
	 */
	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("GCZJZB");

		writeAttr(writer, context);

		writeZJZB(writer, context);

		writeJZZYGCZB(writer, context);

		writeAZZYGCZB(writer, context);

		writer.endNode();
	}

	/**
	 * Writes the project-wide ZJZB: a GCZJ total, then ZJFYZB with the cost composition items,
	 * then FBFXZB with one ZBFLLB per trade; each item carries DWZJZB and ZZJBL breakdowns.
	 */
	protected void writeZJZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("ZJZB");

		writerStr(writer, "GCZJ", formatExp("工程造价.GCZJ"));

		// 总价构成
		{
			writer.startNode("ZJFYZB");

			// LinkedHashMap keeps insertion order, so items are written in the order put below,
			// starting with 工程造价; a HashMap would not keep that element order.
			Map<String, String> ZJFYZBXMitemMap = new LinkedHashMap<String, String>();

			ZJFYZBXMitemMap.put("工程造价", "工程造价.GCZJ");
			ZJFYZBXMitemMap.put("分部分项工程费", "分部分项工程费.JE");
			ZJFYZBXMitemMap.put("措施项目费", "措施项目费.JE");
			ZJFYZBXMitemMap.put("其他项目费", "其他项目费.JE");
			ZJFYZBXMitemMap.put("设备费", "设备费.JE");

			Set<String> ZJFYZBkeySet = ZJFYZBXMitemMap.keySet();
			Iterator<String> ZJFYZBit = ZJFYZBkeySet.iterator();
			while (ZJFYZBit.hasNext()) {
				String xmmc = ZJFYZBit.next();
				String exp = ZJFYZBXMitemMap.get(xmmc);
				writeZJFYZBXMItem(writer, context, xmmc, exp);
			}

			writer.endNode();
		}
		
		// 分部分项
		{
			writer.startNode("FBFXZB");

			Map<String, String> ZBFLLBitemMap = new LinkedHashMap<String, String>();

			ZBFLLBitemMap.put("一般土建工程", "一般土建工程.JE");
			ZBFLLBitemMap.put("桩基工程", "桩基工程.JE");
			ZBFLLBitemMap.put("装饰工程", "装饰工程.JE");
			ZBFLLBitemMap.put("电气工程", "电气工程.JE");
			ZBFLLBitemMap.put("水卫工程", "水卫工程.JE");
			ZBFLLBitemMap.put("消防工程", "消防工程.JE");
			ZBFLLBitemMap.put("通风空调工程", "通风空调工程.JE");
			ZBFLLBitemMap.put("智能化工程", "智能化工程.JE");
			// Putting an existing key again only replaces its value and keeps its first position,
			// so 智能化工程 is written once and FBFXZB gets eight ZBFLLB items.
			ZBFLLBitemMap.put("智能化工程", "智能化工程.JE");

			Set<String> ZBFLLBkeySet = ZBFLLBitemMap.keySet();
			Iterator<String> ZBFLLBit = ZBFLLBkeySet.iterator();
			while (ZBFLLBit.hasNext()) {
				String xmmc = ZBFLLBit.next();
				String exp = ZBFLLBitemMap.get(xmmc);
				writeZBFLLBItem(writer, context, xmmc, exp);
			}

			writer.endNode();
		}

		writer.endNode();
	}

	/**
	 * Writes one ZJFYZBXM with the item name as plain text and its expression bracketed, followed
	 * by the shared DWZJZB and ZZJBL breakdowns; e.g. ("设备费", "设备费.JE") gives XMMC 设备费 and JE
	 * [设备费.JE].
	 */
	private void writeZJFYZBXMItem(HierarchicalStreamWriter writer, MarshallingContext context, String xmmc,
			String exp) {
		writer.startNode("ZJFYZBXM");

		writerStr(writer, "XMMC", xmmc);

		writerStr(writer, "JE", formatExp(exp));

		writeDWZJZB(writer, context);
	
		writeZZJBL(writer, context);

		writer.endNode();
	}

	/**
	 * Same content as writeZJFYZBXMItem but under a ZBFLLB element; being protected, a subclass
	 * can change how the per-trade items are written without touching the loop in writeZJZB.
	 */
	protected void writeZBFLLBItem(HierarchicalStreamWriter writer, MarshallingContext context, String xmmc,
			String exp) {
		writer.startNode("ZBFLLB");

		writerStr(writer, "XMMC", xmmc);

		writerStr(writer, "JE", formatExp(exp));

		writeDWZJZB(writer, context);
	
		writeZZJBL(writer, context);

		writer.endNode();
	}
	
	/**
	 * Shared form of the ZJFYZB loop; the map's iteration order decides the child order, and the
	 * LinkedHashMap passed by writeAZZYGCZB keeps the put order. An empty map yields an empty
	 * ZJFYZB element.
	 */
	protected void writeZJFYZB(HierarchicalStreamWriter writer, MarshallingContext context,
			Map<String, String> ZJFYZBXMitemMap) {
		writer.startNode("ZJFYZB");

		Set<String> ZJFYZBkeySet = ZJFYZBXMitemMap.keySet();
		Iterator<String> ZJFYZBit = ZJFYZBkeySet.iterator();
		while (ZJFYZBit.hasNext()) {
			String xmmc = ZJFYZBit.next();
			String exp = ZJFYZBXMitemMap.get(xmmc);
			writeZJFYZBXMItem(writer, context, xmmc, exp);
		}

		writer.endNode();
	}

	/**
	 * Building-works block: header fields, then ZJFYZB without 设备费, FBFXZB with the construction
	 * sub-items, CSZB with the measure items, then QTZB and GLJZB, in that order.
	 */
	protected void writeJZZYGCZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("ZYGCZB");

		{
			writerStr(writer, "MC", "建筑工程");
			writerStr(writer, "ZJ", formatExp("建筑.JE"));
			// ZBSZ is the building amount divided by 工程.JZMJ; the expression is written as text
			// and is not evaluated here.
			writerStr(writer, "ZBSZ", formatExp("建筑.JE/工程.JZMJ"));
		}

		{
			writer.startNode("ZJFYZB");

			Map<String, String> ZJFYZBXMitemMap = new LinkedHashMap<String, String>();

			ZJFYZBXMitemMap.put("工程造价", "工程造价.GCZJ");
			ZJFYZBXMitemMap.put("分部分项工程费", "分部分项工程费.JE");
			ZJFYZBXMitemMap.put("措施项目费", "措施项目费.JE");
			ZJFYZBXMitemMap.put("其他项目费", "其他项目费.JE");

			Set<String> ZJFYZBkeySet = ZJFYZBXMitemMap.keySet();
			Iterator<String> ZJFYZBit = ZJFYZBkeySet.iterator();
			while (ZJFYZBit.hasNext()) {
				String xmmc = ZJFYZBit.next();
				String exp = ZJFYZBXMitemMap.get(xmmc);
				writeZJFYZBXMItem(writer, context, xmmc, exp);
			}

			writer.endNode();
		}

		{

			Map<String, String> ZBXMitemMap = new LinkedHashMap<String, String>();

			ZBXMitemMap.put("土石方工程", "土石方工程.JE");
			ZBXMitemMap.put("基坑支护工程", "基坑支护工程.JE");
			ZBXMitemMap.put("桩基工程", "桩基工程.JE");
			ZBXMitemMap.put("砌筑工程", "砌筑工程.JE");
			ZBXMitemMap.put("钢筋工程", "钢筋工程.JE");
			ZBXMitemMap.put("混凝土工程", "混凝土工程.JE");
			ZBXMitemMap.put("金属结构工程", "金属结构工程.JE");
			ZBXMitemMap.put("防水工程", "防水工程.JE");
			ZBXMitemMap.put("保温工程", "保温工程.JE");
			ZBXMitemMap.put("楼地面工程", "楼地面工程.JE");
			ZBXMitemMap.put("墙柱面工程", "墙柱面工程.JE");
			ZBXMitemMap.put("天棚工程", "天棚工程.JE");
			ZBXMitemMap.put("门窗工程", "门窗工程.JE");
			ZBXMitemMap.put("油漆工程", "油漆工程.JE");
			ZBXMitemMap.put("其他工程", "其他工程.JE");

			writeFBFXZB(writer, context, ZBXMitemMap);

		}

		{
			Map<String, String> ZBXMitemMap = new LinkedHashMap<String, String>();

			ZBXMitemMap.put("模板工程", "模板工程.JE");
			ZBXMitemMap.put("脚手架工程", "脚手架工程.JE");
			ZBXMitemMap.put("垂直运输工程", "垂直运输工程.JE");
			ZBXMitemMap.put("其他措施工程", "其他措施工程.JE");

			// Measure items go through writeCSZB, which gives the same ZBXM layout as FBFXZB but
			// under a CSZB element.
			writeCSZB(writer, context, ZBXMitemMap);

		}

		writeQTZB(writer, context);

		writeGLJZB(writer, context);

		writer.endNode();
	}

	/**
	 * Installation-works block: unlike the building block, it writes ZJ and ZBSZ as bare [ZJ] and
	 * [ZBSZ], includes 设备费 in ZJFYZB via writeZJFYZB, and has no CSZB, QTZB or GLJZB children.
	 */
	protected void writeAZZYGCZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("ZYGCZB");

		{
			writerStr(writer, "MC", "安装工程");
			writerStr(writer, "ZJ", formatExp("ZJ"));
			writerStr(writer, "ZBSZ", formatExp("ZBSZ"));
		}

		{

			Map<String, String> ZJFYZBXMitemMap = new LinkedHashMap<String, String>();

			ZJFYZBXMitemMap.put("工程造价", "工程造价.GCZJ");
			ZJFYZBXMitemMap.put("分部分项工程费", "分部分项工程费.JE");
			ZJFYZBXMitemMap.put("措施项目费", "措施项目费.JE");
			ZJFYZBXMitemMap.put("其他项目费", "其他项目费.JE");
			ZJFYZBXMitemMap.put("设备费", "设备费.JE");

			writeZJFYZB(writer, context, ZJFYZBXMitemMap);
		}

		{
			// The blank lines group the sub-systems (strong current, water, ventilation and air
			// conditioning, weak current, fire protection), but all of them go into one flat
			// FBFXZB in put order.
			Map<String, String> ZBXMitemMap = new LinkedHashMap<String, String>();

			ZBXMitemMap.put("变配电工程", "变配电工程.JE");
			ZBXMitemMap.put("配电箱安装工程", "配电箱安装工程.JE");
			ZBXMitemMap.put("母线槽、电缆与桥架工程", "母线槽、电缆与桥架工程.JE");
			ZBXMitemMap.put("其他强电系统", "其他强电系统.JE");

			ZBXMitemMap.put("给水系统", "给水系统.JE");
			ZBXMitemMap.put("热水系统", "热水系统.JE");
			ZBXMitemMap.put("中水系统", "中水系统.JE");
			ZBXMitemMap.put("雨水系统", "雨水系统.JE");
			ZBXMitemMap.put("冷凝水系统", "冷凝水系统.JE");
			ZBXMitemMap.put("人防给排水", "人防给排水.JE");
			ZBXMitemMap.put("其他水卫系统", "其他水卫系统.JE");

			ZBXMitemMap.put("人防通风系统", "人防通风系统.JE");
			ZBXMitemMap.put("通风、防排烟系统", "通风、防排烟系统.JE");
			ZBXMitemMap.put("空调风系统", "空调风系统.JE");
			ZBXMitemMap.put("空调水系统", "空调水系统.JE");
			ZBXMitemMap.put("多联空调系统（VRV）", "多联空调系统（VRV）.JE");
			ZBXMitemMap.put("其他空调系统", "其他空调系统.JE");

			ZBXMitemMap.put("综合布线系统", "综合布线系统.JE");
			ZBXMitemMap.put("有线电视系统", "有线电视系统.JE");
			ZBXMitemMap.put("计算机网络系统", "计算机网络系统.JE");
			ZBXMitemMap.put("闭路监控系统", "闭路监控系统.JE");
			ZBXMitemMap.put("楼宇自控系统", "楼宇自控系统.JE");
			ZBXMitemMap.put("多表远传系统", "多表远传系统.JE");
			ZBXMitemMap.put("防盗报警系统", "防盗报警系统.JE");
			ZBXMitemMap.put("门禁系统", "门禁系统.JE");
			ZBXMitemMap.put("停车场系统", "停车场系统.JE");
			ZBXMitemMap.put("背景音乐系统", "背景音乐系统.JE");
			ZBXMitemMap.put("访客对讲系统", "访客对讲系统.JE");
			ZBXMitemMap.put("信息发布系统", "信息发布系统.JE");
			ZBXMitemMap.put("多媒体会议系统", "多媒体会议系统.JE");
			ZBXMitemMap.put("UPS供电系统", "UPS供电系统.JE");
			ZBXMitemMap.put("其他弱电系统", "其他弱电系统.JE");

			ZBXMitemMap.put("消防栓系统", "消防栓系统.JE");
			ZBXMitemMap.put("喷淋、喷雾系统", "喷淋、喷雾系统.JE");
			ZBXMitemMap.put("消防报警系统", "消防报警系统.JE");
			ZBXMitemMap.put("防火门监控系统", "防火门监控系统.JE");
			ZBXMitemMap.put("漏电火灾监控系统", "漏电火灾监控系统.JE");
			ZBXMitemMap.put("消防设备电源监控系统", "消防设备电源监控系统.JE");
			ZBXMitemMap.put("应急照明监控系统", "应急照明监控系统.JE");
			ZBXMitemMap.put("气体灭火系统", "气体灭火系统.JE");
			ZBXMitemMap.put("其他消防弱电系统", "其他消防弱电系统.JE");

			writeFBFXZB(writer, context, ZBXMitemMap);

		}

		writer.endNode();
	}

	/**
	 * Writes FBFXZB with one ZBXM per map entry in iteration order; both ZYGCZB blocks use it,
	 * while writeZJZB builds its own FBFXZB from ZBFLLB items instead.
	 */
	private void writeFBFXZB(HierarchicalStreamWriter writer, MarshallingContext context,
			Map<String, String> ZBXMitemMap) {
		writer.startNode("FBFXZB");

		Set<String> ZBXMkeySet = ZBXMitemMap.keySet();
		Iterator<String> ZBXMit = ZBXMkeySet.iterator();
		while (ZBXMit.hasNext()) {
			String xmmc = ZBXMit.next();
			String exp = ZBXMitemMap.get(xmmc);
			writeZBXMItem(writer, context, xmmc, exp);
		}

		writer.endNode();
	}
	
	/**
	 * Unlike the ZJFYZBXM and ZBFLLB items, a ZBXM carries a GCLZB quantity block and an FYZB cost
	 * block instead of the DWZJZB/ZZJBL breakdowns.
	 */
	protected void writeZBXMItem(HierarchicalStreamWriter writer, MarshallingContext context, String xmmc,String exp) {
		writer.startNode("ZBXM");

		writerStr(writer, "XMMC", xmmc);
		
		writerStr(writer, "JE", formatExp(exp));
		
		writeGCLZB(writer, context);
		
		writeFYZB(writer, context);

		writer.endNode();
	}

	private void writeZBFLLB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("ZBFLLB");

		writerStr(writer, "XMMC", formatExp("XMMC"));

		writerStr(writer, "JE", formatExp("JE"));

		writeDWZJZB(writer, context);

		writeZZJBL(writer, context);

		writer.endNode();
	}

	/**
	 * DWZJZB holds its own ZBSZ followed directly by the seven ZCMX rows; ZZJBL below has the same
	 * layout under another element name.
	 */
	private void writeDWZJZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("DWZJZB");
		writerStr(writer, "ZBSZ", formatExp("ZBSZ"));
		writeZCMX(writer, context);
		writer.endNode();
	}

	/**
	 * Splits the fixed comma-separated list into seven names and writes one ZCMX per name in list
	 * order, with no wrapping element, so the rows become siblings of the parent's ZBSZ.
	 */
	private void writeZCMX(HierarchicalStreamWriter writer, MarshallingContext context) {
		String names = "人工费,材料费,机械费,企管费,利润,税金,其他";
		String[] items = names.split(",");
		for (int i = 0; i < items.length; i++) {
			writeZCMXItem(writer, context, items[i]);
		}
	}

	private void writeZCMXItem(HierarchicalStreamWriter writer, MarshallingContext context, String xmmc) {
		writer.startNode("ZCMX");

		writerStr(writer, "XMMC", xmmc);
		// The expression is built from the name, e.g. 利润 gives ZBSZ [利润.JE].
		writerStr(writer, "ZBSZ", formatExp(xmmc + ".JE"));

		writer.endNode();
	}

	private void writeZZJBL(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("ZZJBL");
		writerStr(writer, "ZBSZ", formatExp("ZBSZ"));
		writeZCMX(writer, context);
		writer.endNode();
	}

	/**
	 * Used only for QTZB; unlike writeZBXMItem it writes no JE, and its XMMC is the bracketed
	 * [XMMC] rather than an item name.
	 */
	private void writeZBXM(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("ZBXM");

		writerStr(writer, "XMMC", formatExp("XMMC"));

		writeGCLZB(writer, context);

		writeFYZB(writer, context);

		writer.endNode();
	}

	private void writeGCLZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("GCLZB");

		writerStr(writer, "GCL", formatExp("GCL"));

		writerStr(writer, "JLDW", formatExp("JLDW"));

		writerStr(writer, "ZBSZ", formatExp("ZBSZ"));

		writer.endNode();
	}

	/**
	 * Here DWZJZB and ZZJBL are single text nodes, not the structured elements built by
	 * writeDWZJZB and writeZZJBL.
	 */
	private void writeFYZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("FYZB");

		writerStr(writer, "JE", formatExp("JE"));

		writerStr(writer, "DWZJZB", formatExp("DWZJZB"));
		
		writerStr(writer, "ZZJBL", formatExp("ZZJBL"));

		writer.endNode();
	}

	private void writeCSZB(HierarchicalStreamWriter writer, MarshallingContext context,
			Map<String, String> ZBXMitemMap) {
		writer.startNode("CSZB");

		Set<String> ZBXMkeySet = ZBXMitemMap.keySet();
		Iterator<String> ZBXMit = ZBXMkeySet.iterator();
		while (ZBXMit.hasNext()) {
			String xmmc = ZBXMit.next();
			String exp = ZBXMitemMap.get(xmmc);
			writeZBXMItem(writer, context, xmmc, exp);
		}

		writer.endNode();
	}

	private void writeQTZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("QTZB");

		writeZBXM(writer, context);

		writer.endNode();
	}

	/**
	 * GLJZB contains one GLJZBXM row; the first endNode closes GLJZBXM and the second closes
	 * GLJZB, so removing either leaves the tree unbalanced for the siblings that follow.
	 */
	private void writeGLJZB(HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("GLJZB");

		writer.startNode("GLJZBXM");
		writerStr(writer, "MC", formatExp("MC"));
		writerStr(writer, "DW", formatExp("DW"));
		writerStr(writer, "SL", formatExp("SL"));
		writerStr(writer, "DJ", formatExp("DJ"));

		writer.endNode();

		writer.endNode();
	}

}
