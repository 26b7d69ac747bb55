/*
 * Static helpers that turn cost data into a bid XML layout: they format material fields, rewrite
 * material codes into a 15-character form, derive apportion rates, join and split strings, and
 * load option-guide rules through XStream. The writeBlank* methods write placeholder elements
 * through an XStream HierarchicalStreamWriter and nest by calling each other: DXGC wraps DWGC,
 * which writes DWGCF, FBFX, CSXM, QTXM, JGCL, ZYCLSB and GLJHZ in that order. Each writer opens a
 * node, adds its attributes before any child (the writer contract requires this), writes children,
 * then closes it, so callers must have the parent node open. No mutable state is shared; the
 * constants are keys and a map file name.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BidConverterUtil17 {
	/**
	 * Map file name passed to MaterialCodeMapService when a long material code is rewritten in
	 * materialCodeConvertToDZ15.
	 */
	public static final String FJXMLCodeMap_FILE = "FJXMLCodeMap.db";
	
	public static final String SPECLISTING_PROJECT = "SPECLISTING_PROJECT";
	
	//业务类型
	public static final String BUSINESS_TYPE = "BUSINESS_TYPE";
	//主程序中采用同名父取代主名
	public static final String SAME_FX_CAPTION = "SAME_FX_CAPTION";
	//是否输出取费内容
	public static final String CS_COSTTAB_EXPORTED = "CS_COSTTAB_EXPORTED";
	
	
	/**
	 * 功能说明:获取两个数值相乘并四舍五入后的值
	 */
	public static double getDoubleMultiplyWith2Number(double multiplier1,double multiplier2)
	{
		// The product is rounded once, after multiplying; the digit count follows
		// FuncMath.roundFloatTo's convention for the second argument.
		return FuncMath.roundFloatTo(multiplier1*multiplier2,-2);
	}
	
	/**
	 * 功能说明:将Material数据的某项数据转换为xml对应项
	 */
	public static String getMaterialValue(Material mate,String type)
	{
		// Stays empty for a null material or an unrecognised type code, so callers never get null
		// back.
		String result = "";
		
		if(mate!=null)
		{
			if("GG".equals(type))  //规格
			{
				result = mate.getMspec();
			}
			else if("DW".equals(type))  //单位
			{
				result = mate.getCalcUnit();
			}
			else if("DJ".equals(type))  //取费单价
			{
				// DJ and ZHDJ both read the market price, so the two codes give identical text.
				result = StringUtil.formatDecimalByDef(mate.getMarketPrice());
			}
			else if("SQDJ".equals(type))  //施前单价
			{
				result = StringUtil.formatDecimalByDef(mate.getbTMarketPrice());
			}
			else if("SHDJ".equals(type))  //施后单价
			{
				result = StringUtil.formatDecimalByDef(mate.getaTMarketPrice());
			}
			else if("ZZSL".equals(type))  //增值税率
			{
				result = StringUtil.formatDecimalByDef(mate.getZzsRate());
			}
			else if("LB".equals(type))  //类别
			{
				result = mate.getRCJType();
			}
			else if("GYFS".equals(type))  //供应方式
			{
				result = mate.getMateProvName();
			}
			else if("ZYCL".equals(type))  //主要材料
			{
				// Yields the literal text "true" or "false".
				result = String.valueOf(mate.isMainMate());
			}
			else if("BH".equals(type))  //编号
			{
				result = MateCodeUtil.getDisplayCode(mate.getMateCode(), mate.getSubCode());
			}
			else if("MC".equals(type))  //名称
			{
				result = mate.getName();
			}
			else if("JGLY".equals(type))  //价格来源
			{
				result = mate.getSource();
			}
			else if("ZLDJ".equals(type))  //质量等级
			{
				result = mate.getQcl();
			}
			else if("GYSJ".equals(type))  //货期
			{
				result = mate.getSupplyTime();
			}
			else if("SDDD".equals(type))  //送达地点
			{
				result = mate.getArrivePlace();
			}
			else if("ZHDJ".equals(type))  //综合单价
			{
				result = StringUtil.formatDecimalByDef(mate.getMarketPrice());
			}
		}
		
		// Getters such as getMspec may return null; this normalises them to the empty string.
		if(result==null) result="";
		return result;
	}
	
	/**
	 * 功能说明：将12位编码或非15位数字编码转换为15位数字编码
	 */
	public static String materialCodeConvertToDZ15(String oldCode)
	{
		// Null passes straight through, so callers must handle a null result.
		if(oldCode==null){
			return null;
		}
		int length = oldCode.length();
		// For 16 or more characters the last three are a suffix, and the rest is looked up in the
		// map file. For a 16-character code "ABCDEFGHIJKLMNOP", "ABCDEFGHIJKLM" is looked up;
		// without a mapping the result is "ABCDEFGHIJKL"+"NOP", 15 characters.
		if(length >= 16)
		{
			String mapcode = MaterialCodeMapService.queryMapCode(oldCode.substring(0,length-3),FJXMLCodeMap_FILE);		
			if(mapcode == null)
			{
				mapcode = new StringBuilder(oldCode.substring(0,12)).append(oldCode.substring(length-3,length)).toString();
			}
			else{
				// A mapped prefix keeps the same three-character suffix from the original code.
				mapcode = new StringBuilder(mapcode).append(oldCode.substring(length-3,length)).toString();
			}
			return mapcode;
		}
		else
		{
			int index = oldCode.indexOf('-');
			// Shorter codes are changed only if they contain a dash and have at most 13
			// characters. All other codes are returned unchanged.
			if((index>=0) && (length<=13))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("99");
				// The padding makes the result exactly 15 characters: for "12-34" (length 5) it is
				// "99", eight zeros, then "12034".
				int zeroCount = 13 - length;
				for(int i=0;i<zeroCount;i++)
				{
					sb.append(0);
				}
				sb.append(oldCode.replace('-', '0'));
				return sb.toString();
			}
		}
		
		// Reached by short codes that lack a dash or have 14 or 15 characters.
		return oldCode;
	}
	
	/**
	 * 功能说明:获取清单YBH值
	 */
	public static String getContentYBH(Content content)  {
		// The content must be non-null; it is dereferenced here.
		String code = content.getCode();
		String subCode = content.getSubCode();
		if(!StringUtil.isStringEmptyOrNull(subCode)){
			// The sub code is appended directly, e.g. code "0101" and subCode "001" give
			// "0101001"; a null code with a sub code becomes "null" plus the sub code.
			return new StringBuilder(String.valueOf(code)).append(subCode).toString();
		}
		return code;
	}
	
	/**
	 * 功能说明:根据计算基数、金额和分摊比例确定分摊比例(百分比)
	 * @param strBasevalue计算基数
	 * @param strJe金额
	 * @param strRate分摊比例
	 */
	public static double getRate(String strBasevalue,String strJe,String strRate){
		// Any argument that does not parse as a double counts as 0 from here on.
		if(!NumberUtil.isDouble(strBasevalue)){
			strBasevalue = "0";
		}
		if(!NumberUtil.isDouble(strJe)){
			strJe = "0";
		}
		if(!NumberUtil.isDouble(strRate)){
			strRate = "0";
		}
		
		Double je = Double.valueOf(strJe);
		Double basevalue = Double.valueOf(strBasevalue);
		Double rate = Double.valueOf(strRate);
		// Only a zero rate is derived; a non-zero given rate is just rounded and returned. With
		// rate 0: amount 0 and base 0 give 100, amount 0 and base non-zero give 0, a non-zero
		// amount that matches the base at two places or has a zero base gives 100, anything else
		// stays 0. E.g. base 1000, amount 1000 gives 100; base 500, amount 200 gives 0.
		if(NumberUtil.doubleIsZero(rate)){
			if(NumberUtil.doubleIsZero(je)){
				if(!NumberUtil.doubleIsZero(basevalue)){
					strRate = "0";
				}else{
					strRate = "100";
				}
			}else{
				if(NumberUtil.sameDouble(FuncMath.roundFloatTo(basevalue, 2), FuncMath.roundFloatTo(je, 2))){	
					strRate = "100";
				}else if(NumberUtil.doubleIsZero(basevalue)){
					strRate = "100";
				}
			}
		}
		// Re-parsed because the branches above may have replaced strRate.
		rate = Double.valueOf(strRate);
		rate = FuncMath.roundFloatTo(rate, 3);
		return rate;
	}
	
	/**
	 * 功能说明:将一系列字符串用分隔符连接为字符串表示
	 */
	public static String getListStringValue(List<String> strings,String separatestring)
	{
		String str = "";
		// A null or empty list gives the empty string; otherwise separatestring must be non-null
		// since it is trimmed.
		if((strings!=null) && !strings.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			// Trimming turns a whitespace-only separator into "", and the items are then
			// concatenated with nothing between them.
			String separate = separatestring.trim();
			
			Iterator<String> iter = strings.iterator();
			while(iter.hasNext())
			{
				String substring = iter.next();
				if(!"".equals(separate))
				{
					// The separator goes before every item, and the leading one is cut off
					// afterwards: ["a","b"] with "," builds ",a,b", then "a,b". A null item is
					// appended as the text "null".
					sb.append(separate);
				}
				sb.append(substring);
			}
			if(!"".equals(separate))
			{
				sb.delete(0,separate.length());
			}
			str = sb.toString();
		}
		return str;
	}
	
	/**
	 * 功能说明:将一字符串按分隔符转换为字符串集合
	 */
	public static List<String> splitListString(String splitvalue,String separatestring)
	{
		List<String> strings = new ArrayList<String>();
		// A null or blank input gives an empty, modifiable list.
		if((splitvalue==null)||"".equals(splitvalue.trim()))
		{
			return strings;
		}
		// String.split treats separatestring as a regular expression, so characters such as "|" or
		// "." need escaping.
		String[] splitstrings = splitvalue.split(separatestring);
		
		for(String value : splitstrings)
		{
			// Empty pieces are dropped, so "a,,b" with "," gives [a, b].
			if(!"".equals(value))
			{
				strings.add(value);
			}
		}
		return strings;
	}
	
	
	/**
	 * 功能说明:获取选项取值指南设置值
	 * @param path 规则保存文件路径
	 */
	public static OptionList getGuideRuleOptions(String path)
	{
		OptionList opList = null;
		
		// The class loader of BidbasicPlugin is added so that XStream can resolve the option
		// classes when it reads the file.
		XStream stream = new XStream();
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(BidbasicPlugin.class.getClassLoader()); 
		stream.setClassLoader(classLoader);
		
		// All types are first denied. Only nulls, primitives, String, the three option classes,
		// Collection and Map hierarchies, and any type under OptionList's package and its
		// subpackages are then allowed.
		stream.addPermission(NoTypePermission.NONE);
		stream.addPermission(NullPermission.NULL);
		stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		stream.allowTypes(new Class[]{String.class, OptionList.class, Option.class, OptionItem.class});
		stream.allowTypeHierarchy(Collection.class);
		stream.allowTypeHierarchy(Map.class);
		stream.allowTypesByWildcard(new String[]{OptionList.class.getPackage().getName() + ".**"});
		
		// Aliases bind the XML element names to the option classes; the useAttributeFor calls that
		// follow map those fields to attributes.
		stream.alias("GuideRuleOptions", OptionList.class);
		stream.alias("Option", Option.class);
		stream.alias("OptionItem", OptionItem.class);
		stream.useAttributeFor(OptionList.class,"optionList");
		stream.useAttributeFor(Option.class,"optionItemList");
		stream.useAttributeFor(Option.class,"name");
		stream.useAttributeFor(OptionItem.class,"code");
		stream.useAttributeFor(OptionItem.class,"name");
		
		File file = new File(path);
		try {
			// Null is returned when loading throws IOException or when the root object is not an
			// OptionList.
			Object obj = PersistentUtil.loadFromXML(stream,file);
			if(obj instanceof OptionList)
			{
				opList = (OptionList)obj;
			}
		} catch (IOException e) {
			// The failure is only printed; the caller sees a null result.
			e.printStackTrace();
		}
		
		return opList;
	}
	
	
	/**
	 * 功能说明：从选择指南规则中将Code值转换为对应名称，无对应值时返回Code
	 * @param optionName 选项描述
	 * @param code Code值
	 */
	public static String getOptionValue(OptionList opList,String optionName,String code)
	{
		// A null rule list or null code returns the code unchanged, matching the no-match fallback
		// below.
		if((opList==null) || (code==null)){
			return code;
		}
		Option option = opList.getOptionByName(optionName);
		// Options without sub-items are skipped, and the raw code is returned.
		if((option!=null) && (option.subSize() > 0)){
			String config = option.code2Name(code);
			if(config!=null){
				return config;
			}
		}
		return code;
	}

	
	protected static void writerStr(HierarchicalStreamWriter writer,String name,String value)
	{
		// A null value still writes the attribute, with an empty value, so every listed attribute
		// is always present in the output.
		if(value!=null){
			writer.addAttribute(name,value);
		}else{
			writer.addAttribute(name,"");
		}
	}
	
	/**
	 * Writes an empty element with no attributes.
	 */
	private static void  writeNode(HierarchicalStreamWriter writer,String nodeName){
		writer.startNode(nodeName);
		writer.endNode();
	}
	
	
	/**
	 * 功能说明：构建空单位工程空节点JGXX
	 */
	public static void writeBlankNode4JGXX(HierarchicalStreamWriter writer){
		// Writes JGXX containing one JGXXML element whose three attributes are empty.
		writer.startNode("JGXX");
		writer.startNode("JGXXML");
		writerStr(writer, "JGXXMC", "");
		writerStr(writer, "JGXXSY", "");
		writerStr(writer, "BZ", "");
		writer.endNode();
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空工程项目造价节点GCXMZJ
	 */
	public static void writeBlankNode4GCXMZJ(HierarchicalStreamWriter writer){
		// Writes GCXMZJ holding a single blank FYXM.
		writer.startNode("GCXMZJ");
		writeBlankNode4FYXM(writer);
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空费用项目节点FYXM
	 */
	public static void writeBlankNode4FYXM(HierarchicalStreamWriter writer){
		// Text attributes are empty and numeric attributes are "0", the pattern every blank writer
		// in this class follows.
		writer.startNode("FYXM");
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writerStr(writer, "JSBF", "");
		writerStr(writer, "AQWMF", "0");
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空单项工程节点DXGC
	 */
	public static void writeBlankNode4DXGC(HierarchicalStreamWriter writer,ConvertConfig config,boolean quotaCalcType){
		// Attributes are written before the nested DWGC call; config and quotaCalcType are passed
		// down unchanged to the section writers.
		writer.startNode("DXGC");
		writerStr(writer, "XH", "");
		writerStr(writer, "DXGCMC", "");
		writerStr(writer, "TZSY", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "AQWMF", "0");
		writeBlankNode4DWGC(writer,config,quotaCalcType);
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空单位工程节点DWGC
	 */
	public static void writeBlankNode4DWGC(HierarchicalStreamWriter writer,ConvertConfig config,boolean quotaCalcType){
		// The child order here sets the element order of a blank DWGC: DWGCF, FBFX, CSXM, QTXM,
		// then JGCL and ZYCLSB, then GLJHZ.
		writer.startNode("DWGC");
		writerStr(writer, "XH", "");
		writerStr(writer, "DWGCMC", "");
		writerStr(writer, "JE", "0");  
		writerStr(writer, "AQWMF", "0");
		writerStr(writer, "ZYLB", "");
		writerStr(writer, "JGXXSY", "");
		writerStr(writer, "TZSY", "");
		writeBlankNode4DWGCF(writer);
		writeBlankNode4FBFX(writer,config,quotaCalcType);
		writeBlankNode4CSXM(writer,config,quotaCalcType);
		writeBlankNode4QTXM(writer,config);
		writeBlankZYCLSB(writer);
		writeBlankNode4GLJHZ(writer);
		writer.endNode();
	}
	
	/**
	 * 功能说明:构建空单位工程附费节点DWGCF
	 */
	public static void writeBlankNode4DWGCF(HierarchicalStreamWriter writer){
		writer.startNode("DWGCF");
		writeBlankNode4FYXM(writer);
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空分部分项项节点FBFX
	 */
	public static void writeBlankNode4FBFX(HierarchicalStreamWriter writer,ConvertConfig config,boolean quotaCalcType){
		writer.startNode("FBFX");
		writeFBGC(writer,config,quotaCalcType);
		writer.endNode();
	}
	
	
	/**
	 * 功能说明:构建空分部工程节点FBGC
	 */
	public static void writeFBGC(HierarchicalStreamWriter writer,ConvertConfig config,boolean quotaCalcType){
		// config must be non-null because getLastTZSY is called on it; a null TZSY is written as
		// "" by writerStr.
		writer.startNode("FBGC");
		writerStr(writer, "FBGCMC", "");
		writerStr(writer, "FBGCFHJ", "0");
		writerStr(writer, "TZSY", config.getLastTZSY());
		writeNode(writer, "QFTJ");
		writeNode(writer, "QFBZ");
		// quotaCalcType selects the child: true writes a quota item (DEZM), false writes a listing
		// item (QDXM). DJCS uses the same rule.
		if(quotaCalcType){
			writeBlankNode4DEXM(writer);
		}
		else{
			writeBlankNode4QDXM(writer);
		}
		writer.endNode();
	}
	
	
	/**
	 * 功能说明：构建空措施项目节点CSXM
	 */
	public static void writeBlankNode4CSXM(HierarchicalStreamWriter writer,ConvertConfig config,boolean quotaCalcType){
		// CSXM holds a single CSFBGC that carries both the DJCS and the ZJCS sections.
		writer.startNode("CSXM");
		writer.startNode("CSFBGC");
		writerStr(writer, "FBGCMC", "");
		writerStr(writer, "FBGCFHJ", "0");
		writeNode(writer, "QFTJ");
		writeNode(writer, "QFBZ");
		writeBlankNode4DECS(writer,config,quotaCalcType);
		writeBlankNode4ZJCS(writer,config);
		writer.endNode();
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空措施节点DJCS
	 */
	public static void writeBlankNode4DECS(HierarchicalStreamWriter writer,ConvertConfig config,boolean quotaCalcType){
		writer.startNode("DJCS");
		if(quotaCalcType){
			writeBlankNode4DEXM(writer);
		}
		else{
			writeBlankNode4QDXM(writer);
		}
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空清单项目节点QDXM
	 */
	public static void writeBlankNode4QDXM(HierarchicalStreamWriter writer){
		// Blank listing item: identifying fields are empty, money and quantity fields are "0", and
		// ZYXM is "false".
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
		writer.endNode();
	}
	
	
	/**
	 * 功能说明:构建空定额子目节点DEZM
	 */
	public static void writeBlankNode4DEXM(HierarchicalStreamWriter writer){
		// After its attributes, DEZM gets one blank DEXHL and one blank ZHDJZC child.
		writer.startNode("DEZM");
		writerStr(writer, "DEBH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JLDW", "");
		writerStr(writer, "GCSL", "0");
		writerStr(writer, "ZHDJ", "0");
		writerStr(writer, "HJ", "0");
		writerStr(writer, "JSGD", "0");
		writerStr(writer, "HSJL", "");
		writerStr(writer, "RGF", "0");
		writerStr(writer, "CLF", "0");
		writerStr(writer, "SBF", "0");
		writerStr(writer, "JXF", "0");
		writerStr(writer, "ZHF", "0");
		writerStr(writer, "QGF", "0");
		writerStr(writer, "LR", "0");
		writerStr(writer, "GF", "0");
		writerStr(writer, "SJ", "0");
		writeBlankNode4DEXHL(writer);
		writeBlankNode4ZHDJZC(writer);
		writer.endNode();
	}
	
	/**
	 * 功能说明:构建空定额消耗量节点DEXHL
	 */
	public static void writeBlankNode4DEXHL(HierarchicalStreamWriter writer){
		// DEXHL holds one blank XHL, and XHL holds an empty PHB element.
		writer.startNode("DEXHL");
		writer.startNode("XHL");
		writerStr(writer, "BH", "");
		writerStr(writer, "YBH", "");
		writerStr(writer, "JGBM", "");
		writerStr(writer, "MC", "");
		writerStr(writer, "GG", "");
		writerStr(writer, "DW", "");
		writerStr(writer, "SL", "0");
		writerStr(writer, "DJ", "0");
		writerStr(writer, "LB", "");
		writerStr(writer, "GYFS", "");
		writerStr(writer, "ZYCL", "false");
		writeNode(writer, "PHB"); 
		writer.endNode();
		writer.endNode();
	}
	/**
	 * 功能说明:构建空综合单价组成节点ZHDJZC
	 */
	public static void writeBlankNode4ZHDJZC(HierarchicalStreamWriter writer){
		writer.startNode("ZHDJZC");
		writerStr(writer, "BZ", "");
		writeBlankNode4FYXM(writer);
		writer.endNode();
	}
	
	/**
	 * 功能说明:构建空措施节点ZJCS
	 */
	public static void writeBlankNode4ZJCS(HierarchicalStreamWriter writer,ConvertConfig config){
		writer.startNode("ZJCS");
		writeBlankNode4FLCSJL(writer,config);
		writer.endNode();
	}
	
	
	
	/**
	 * 功能说明:构建空措施项目节点ZJCSXM
	 */
	public static void writeBlankNode4FLCSJL(HierarchicalStreamWriter writer,ConvertConfig config){
		// ZJCSXM gets only the attributes from writeBlankAttr16Guid4FY, with no children.
		writer.startNode("ZJCSXM");
		writeBlankAttr16Guid4FY(writer);
		writer.endNode();
	}
	
	
	
	/**
	 * 功能说明: 构建空其他项目节点QTXM
	 */
	public static void writeBlankNode4QTXM(HierarchicalStreamWriter writer,ConvertConfig config){
		// Child order: QTXMFHZ (holding one QTXMFZC), the empty ZLJE, ZYZGJ and ZCBF, then six fee
		// elements, each with a fixed caption.
		writer.startNode("QTXM");
		writeBlankNode4QTFY(writer,config,"QTXMFHZ","QTXMFZC");
		writeBlankNode4QTXM(writer,config,"ZLJE");
		writeBlankNode4QTXM(writer,config,"ZYZGJ");
		writeNode(writer, "ZCBF");
		writeBlankNOde4QTFYZC(writer,config,"YZGCZJF","优质工程增加费");
		writeBlankNOde4QTFYZC(writer,config,"SDDEGQZJF","缩短定额工期增加费");
		writeBlankNOde4QTFYZC(writer,config,"YCJKXTZLF","远程监控系统租赁费");
		writeBlankNOde4QTFYZC(writer,config,"FBRJCF","发包人检测费");
		writeBlankNOde4QTFYZC(writer,config,"GCZYCBPWF","工程噪音超标排污费");
		writeBlankNOde4QTFYZC(writer,config,"ZTSNF","渣土收纳费");
		writer.endNode();
	}
	
	/**
	 * This overload only writes an empty element; config is not read.
	 */
	private static void writeBlankNode4QTXM(HierarchicalStreamWriter writer,ConvertConfig config, String nodeName)
	{
		writer.startNode(nodeName);
		writer.endNode();
	}
	
	/**
	 * 功能说明：构建空其他费用项目子项XX节点
	 */
	protected static void writeBlankNOde4QTFYZC(HierarchicalStreamWriter writer,ConvertConfig config, String nodeName,String string){
		// The last argument becomes the XMMC caption; the other three attributes are "0".
		writer.startNode(nodeName);
		writerStr(writer, "XMMC", string);
		writerStr(writer, "JSJC", "0");
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}
	
	/**
	 * 功能说明: 构建空其他费用项目节点QTFY
	 */
	public static void writeBlankNode4QTFY(HierarchicalStreamWriter writer,ConvertConfig config,String nodeName,String childnodeName){
		writer.startNode(nodeName);
		// Only the name QTXMFHZ gets a child element; any other name produces an empty element.
		if(nodeName.equals("QTXMFHZ"))
		{
			writeBlankNode4QTFYZC(writer,config, childnodeName);
		}
		writer.endNode();
	}
	
	/**
	 * 功能说明:构建空其他费用项目分子XX节点
	 */
	public static void writeBlankNode4QTFYZC(HierarchicalStreamWriter writer,ConvertConfig config, String nodeName){
		writer.startNode(nodeName);
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JE", "0");
		writerStr(writer, "BZ", "");
		writer.endNode();
	}
	
	/**
	 * 功能说明:构建空项目信息节点
	 */
	public static void writeBlankNode4ZCBFXX(HierarchicalStreamWriter writer,ConvertConfig config,String nodeName){
		// Writes one blank element with the given name, carrying XH, XMMC, JSJC, FL and JE
		// attributes.
		writer.startNode(nodeName);
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JSJC", "0");
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}
	
	public static void writeBlankNode4JRGZC(HierarchicalStreamWriter writer,String nodeName)
	{
		// Writes one element with the given name, carrying empty BH and XMMC attributes and XJ
		// "0".
		writer.startNode(nodeName);
		writerStr(writer, "BH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "XJ", "0");
		writer.endNode();
	}
	
	/**
	 * 功能说明:构建生成空格式
	 */
	public static void writeBlankAttr16Guid4FY(HierarchicalStreamWriter writer)
	{
		// Adds attributes to whichever node is currently open, so it must be called right after
		// startNode and before any child.
		writerStr(writer, "XH", "");
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JSS", "");
		// JSJC goes through writerDec, so its text comes from FormatUtil.roundDecimal for 0 at
		// zero places, not from a literal.
		writerDec(writer, "JSJC", 0, 0);
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
	}
	
	/**
	 * 功能说明:用于double型的四舍五入产生属性存入writer
	 * @param name 属性名称
	 * @param value 属性值
	 * @param dec 保留小数位数，取绝对值
	 */
	protected static void writerDec(HierarchicalStreamWriter writer,String name, double value,int dec){
		// Math.abs makes a negative dec behave like its positive value, e.g. -2 rounds the same
		// way as 2.
		writer.addAttribute(name, FormatUtil.roundDecimal(value,Math.abs(dec)));
	}
	
	
	/**
	 * 功能说明:其他物料机械汇总 GLJHZ
	 */
	public static void writeBlankNode4GLJHZ(HierarchicalStreamWriter writer){
		// Writes GLJHZ with four empty children: RG, CL, JX and SB.
		writer.startNode("GLJHZ");
		writeNode(writer, "RG");
		writeNode(writer, "CL");
		writeNode(writer, "JX");
		writeNode(writer, "SB");
		writer.endNode();
	}
	

	/**
	 * 功能说明:合并各项的影响因素取值
	 */
	public static String getFeatureValue(List<String> strings,String separatestring)
	{
		String str = "";
		// This joins the same way as getListStringValue: the trimmed separator is placed before
		// each item and the leading one is removed, e.g. ["a","b"] with ";" gives "a;b". The
		// emptiness test here uses StringUtil.isStringEmptyOrNull instead of comparing with "".
		if((strings!=null) && !strings.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			String separate = separatestring.trim();
			
			Iterator<String> iter = strings.iterator();
			while(iter.hasNext())
			{
				String substring = iter.next();
				if(!StringUtil.isStringEmptyOrNull(separate))
				{
					sb.append(separate);
				}
				sb.append(substring);
			}
			if(!StringUtil.isStringEmptyOrNull(separate))
			{
				sb.delete(0,separate.length());
			}
			str = sb.toString();
		}
		return str;
	}
	
	
	/**
	 * 功能说明:将一字符串转换为影响因素的字符串集合
	 */
	public static List<String> splitFeatureString(String splitvalue,String separatestring)
	{
		List<String> strings = new ArrayList<String>();
		// Unlike splitListString, empty interior pieces are kept because only null is filtered, so
		// "a,,b" with "," gives [a, "", b]. The separator is still a regular expression.
		if(!StringUtil.isStringEmptyOrNull(splitvalue))
		{
			String[] splitstrings = splitvalue.split(separatestring);
			
			for(String value : splitstrings)
			{
				if(value!=null)
				{
					strings.add(value);
				}
			}
		}
		return strings;
	}
	
	/**
	 * 功能说明:构建空的ZYCLSB 节点信息
	 */
	public static void writeBlankZYCLSB(HierarchicalStreamWriter writer)
	{
		// Writes two sibling elements into the open node: JGCL with JGCLFHJ "0", then ZYCLSB with
		// empty ZYCL, ZYSB and ZYJX children.
		writer.startNode("JGCL");
		writerStr(writer, "JGCLFHJ", "0");
		writer.endNode();
			
		writer.startNode("ZYCLSB");
		writer.startNode("ZYCL"); //主要材料
		writer.endNode();
				
		writer.startNode("ZYSB"); //主要设备
		writer.endNode();
				
		writer.startNode("ZYJX");
		writer.endNode();
			
		writer.endNode();
	}
	
	
	/**
	 * 功能说明:在Survey中获取指定名称的Item的数值，按dec四舍五入后转为字符串，无有效数值时返回"0"
	 */
	public static String getSurveyNumValue(Survey survey,String name,int dec)
	{
		String value = "0";
		// survey must be non-null. A missing item or a non-numeric value leaves the result at "0".
		SurveyItem surveyitem = survey.getItemByName(name);
		if(surveyitem!=null)
		{
			String strJJMJ  = surveyitem.getValue();
			
			if(NumberUtil.isDouble(strJJMJ)){
				double number = Double.valueOf(strJJMJ);
				// The value is rounded to dec through FuncMath before formatting, so the returned
				// text carries the rounded number.
				number = FuncMath.roundFloatTo(number,dec);
				value = StringUtil.formatDoubleValue(number);
			}
		}
		return value;
	}
	
	
	/**
	 * 判断文件的编码格式是否为utf-8
	 */
	public static String isUTF8Encoding(String filePath)
	{
		// Reads at most the first 50 bytes, decodes them with the platform default charset, and
		// looks for the exact, case-sensitive text "UTF-8". It returns "UTF-8" on a match and null
		// on no match or an I/O error.
		StringBuffer strBuf = new StringBuffer();  
	    byte[] b = new byte[50];  
	    FileInputStream foi;
		try {
			foi = new FileInputStream(filePath);  
		    // A shorter file leaves the rest of the buffer as zero bytes, which are decoded along
		    // with the data.
		    foi.read(b);  
			strBuf.append(new String(b));  
			foi.close();  
		    String encode = new String(strBuf);
		    int index = encode.indexOf("UTF-8");
		    if(index<0) return null;  
		    else return "UTF-8";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return null;  
	}
}
