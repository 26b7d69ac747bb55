/*
 * Converts a quota to and from the nodes of a bid exchange XML file through XStream. On export,
 * marshal writes the code, name, unit, quantity and prices, then consumption rows in DEXHL (each
 * handed back to the XStream context), then fee rows in ZHDJZC; in A mode it adds derived labour,
 * material, machine and total rows to those fee rows. On import, unmarshal splits DEBH into a
 * specialty short name and a quota number with getFilterCode, and looks the quota up in the quota
 * library with applyQuota. Then either the library generates the contents, or readContent reads
 * DEXHL and ZHDJZC from the file. SPECNAMES, EXPORT_SPEC_CODES and IMPORT_SPEC_CODES are parallel
 * arrays matched by index, and both directions read config.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BidQuotaConverter17 extends BidAbstractConverter implements
Converter {

	/**
	 * Fee category entries per specialty, each written as "key=value"; filled in iniData and
	 * parsed into qflbMap.
	 */
	private Map<String,List<String>> qflbListMap=new HashMap<String, List<String>>();
	/**
	 * Parsed form of qflbListMap: specialty, then entry key, then mapped value (empty when the
	 * entry has no value part).
	 */
	private Map<String,Map<String,String>> qflbMap=new HashMap<String, Map<String,String>>();

	/**
	 * Export specialty prefixes, aligned by index with SPECNAMES; for example "TJ17" at index 0
	 * exports as "2017101".
	 */
	protected static String[] EXPORT_SPEC_CODES = new String[] {
			"2017101","2017102","2017103","2017301","2017401","2017501",
			"2005101","2002101","2005201","2002201","2002301","2005401",
			"2001401","2005501","2002501","2007601","2002","2012301","GJ07",
			"2016203",
			"2020202"
		};

	/**
	 * Import prefixes in the same index order as SPECNAMES. Some are shorter than their export
	 * counterparts ("20173" against "2017301"), because getFilterCode matches them with
	 * startsWith.
	 */
	protected static String[] IMPORT_SPEC_CODES = new String[] {
			"2017101","2017102","2017103","20173","201740","2017501",
			"2005101","2002101","2005201","2002201","2002301","200540",
			"200140","2005501","2002501","2007601","2002","20123","GJ07",
			"2016203","2020202"
		};
	protected static String[] SPECNAMES = new String[]{"TJ17","GZ17","ZP17","AZ17","SZ17","YL17", "TJ05","TJ02","ZS05","ZS02","AZ02","SZ05","SZ01","YL05","YL02","WH07","XS02","AZ12","GJ07","GJ16","JG20"};

	protected final static String QUOTA_02_SPEC_PATTERN = "\\d+-.+";
	protected static final String SEPARATE_STRING = "//";
	protected final static String[] QUOTA_ADJUST_CODE = {"换","T"};//定额调整编码要过滤
	/**
	 * Maps a 7-character code prefix to the prefix to match instead during import; filled in
	 * iniData.
	 */
	protected Map<String,String> incorrectSpecMap;
	protected ConvertConfig config;

	public BidQuotaConverter17(ConvertConfig config) {
		super();
		this.config = config;
		iniData();
	}


	public BidQuotaConverter17() {
		super();
		iniData();
	}


	/**
	 * Called by both constructors, so the tables are ready before any conversion.
	 */
	private void iniData(){
		incorrectSpecMap = new HashMap<String, String>();
		incorrectSpecMap.put("2010301", "2012301");

		List<String> tmplist=CollectionUtil.createList("不计企管费=",
				"01土(石)方工程=土(石)方工程",
				"02桩与地基基础工程=桩与地基基础工程",
				"03砌筑工程一类=砌筑工程一类",
				"03砌筑工程二类=砌筑工程二类",
				"03砌筑工程三类=砌筑工程三类",
				"04混凝土及钢筋混凝土工程一类=混凝土及钢筋混凝土工程一类",
				"04混凝土及钢筋混凝土工程二类=混凝土及钢筋混凝土工程二类",
				"04混凝土及钢筋混凝土工程三类=混凝土及钢筋混凝土工程三类",
				"05厂库房大门、特种门、木结构工程=厂库房大门、特种门、木结构工程",
				"06金属结构工程一类=金属结构工程一类",
				"06金属结构工程二类=金属结构工程二类",
				"06金属结构工程三类=金属结构工程三类",
				"07屋面及防水工程=屋面及防水工程",
				"08防腐、隔热、保温工程=防腐、隔热、保温工程",
				"09混凝土、钢筋混凝土模板及支架一类=混凝土、钢筋混凝土模板及支架一类",
				"09混凝土、钢筋混凝土模板及支架二类=混凝土、钢筋混凝土模板及支架二类",
				"09混凝土、钢筋混凝土模板及支架三类=混凝土、钢筋混凝土模板及支架三类",
				"10脚手架一类=脚手架一类",
				"10脚手架二类=脚手架二类",
				"10脚手架三类=脚手架三类",
				"11垂直运输机械=垂直运输机械",
				"12大型机械设备进出场及安拆=大型机械设备进出场及安拆",
				"13其他工程=其他工程",
				"装饰08人工搬运=人工搬运");

		qflbListMap.put("土建",tmplist);
		// 装饰 reuses the very same list instance as 土建, so a change to one list shows in both.
		qflbListMap.put("装饰", qflbListMap.get("土建"));

		tmplist=CollectionUtil.createList("不计企管费=",
				"人工挖填土=人工挖填土、开挖路面、凿槽、打洞",
				"人工开挖路面=人工挖填土、开挖路面、凿槽、打洞",
				"人工凿槽、打洞=人工挖填土、开挖路面、凿槽、打洞",
				"其他安装工程一类=其他安装工程一类",
				"其他安装工程二类=其他安装工程二类",
				"其他安装工程三类=其他安装工程三类");
		qflbListMap.put("安装",tmplist);


		tmplist=CollectionUtil.createList("不计企管费=",
		"0101土石方及拆除通用工程=通用土方、拆除项目",
		"0102其他通用项目=通用其他项目",
		"02道路工程=道路工程",

		"03桥涵工程一类=桥涵工程一类",
		"03桥涵工程二类=桥涵工程二类",
		"03桥涵工程三类=桥涵工程三类",
		"04隧道工程一类=隧道工程一类",
		"04隧道工程二类=隧道工程二类",
		"04隧道工程三类=隧道工程三类",

		"0501顶管排水工程=排水顶管工程",
		"0502其他排水工程=排水其他工程",
		"06给水、燃气工程=给水工程",
		"07路灯工程=路灯工程",
		"市政维护0101土石方及拆除通用工程=通用土方、拆除项目",
		"市政维护0102其他通用项目=通用其他项目",
		"市政维护02道路工程=道路工程","市政维护03桥梁工程一类=桥涵工程一类","市政维护03桥梁工程二类=桥涵工程二类",
		"市政维护03桥梁工程三类=桥涵工程三类","市政维护0401顶管排水工程=排水顶管工程","市政维护0402其他排水工程=排水其他工程"
				,"市政维护05路灯工程=路灯工程");

		qflbListMap.put("市政", tmplist);

		tmplist=CollectionUtil.createList("不计企管费=",
		"09绿化种植工程一类=绿化种植工程二类",
		"09绿化种植工程二类=绿化种植工程二类",
		"09绿化种植工程三类=绿化种植工程三类",
		"10绿化养护工程一类=绿化养护工程二类",
		"10绿化养护工程二类=绿化养护工程二类",
		"10绿化养护工程三类=绿化养护工程三类",
		"11假山石工程=假山石工程",
		"12园路及园桥工程=园路及园桥工程",
		"13园林设施及小品工程=园林设施及小品工程",
		"14构件及材料运输工程=构件及材料运输工程",
		"砌筑工程一类=砌筑工程一类",
		"砌筑工程二类=砌筑工程二类",
		"砌筑工程三类=砌筑工程三类",
		"混凝土及钢筋混凝土工程一类=混凝土及钢筋混凝土工程一类",
		"混凝土及钢筋混凝土工程二类=混凝土及钢筋混凝土工程二类",
		"混凝土及钢筋混凝土工程三类=混凝土及钢筋混凝土工程三类",
		"厂库房大门、特种门、木结构工程一类=木作工程一类",
		"厂库房大门、特种门、木结构工程二类=木作工程二类",
		"厂库房大门、特种门、木结构工程三类=木作工程三类",
		"屋面及防水工程一类=屋面工程一类",
		"屋面及防水工程二类=屋面工程二类",
		"屋面及防水工程三类=屋面工程三类",
		"防腐、隔热、保温工程=装饰装修工程",
		"混凝土、钢筋混凝土模板及支架=脚手架工程",
		"建筑其他工程=地面工程");
		qflbListMap.put("园林", tmplist);

		// Runs after every specialty list is in place, because it parses all entries of the map at
		// once.
		initQFLBFrom(qflbListMap);
	}

	/**
	 * Each entry is split on "=". With two parts, the trimmed key maps to the trimmed value;
	 * otherwise the key maps to "". For example, "不计企管费=" splits into one element because
	 * String.split drops trailing empty strings, so its value is "". A later duplicate key
	 * overwrites an earlier one.
	 */
	private void initQFLBFrom(Map<String,List<String>> tmpMap){
		Set<Entry<String,List<String>>> tmpSet=tmpMap.entrySet();
		for(Iterator<Entry<String,List<String>>> it=tmpSet.iterator();it.hasNext();){
			Entry<String,List<String>> temp=it.next();
			String spec=temp.getKey();
			Map<String,String> tmpmap=new HashMap<String,String>();
			qflbMap.put(spec, tmpmap);
			List<String> list=temp.getValue();
			for(String str:list){
				String[] substr=str.split("=");
				if(substr.length==2){
					tmpmap.put(substr[0].trim(), substr[1].trim());
				}else{
					tmpmap.put(substr[0].trim(), "");
				}
			}
		}
	}
	@Override
	protected String[] getProperties() {
		return null;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		Quota quota = (Quota) source;
		// The same dec is used by every writerDec call below and is passed to addRCJitem.
		int dec = -2;

		String dispCode = quota.getDispCode();
		if(dispCode == null){
			dispCode = "";
		}

		// DEBH is the export specialty prefix plus the display code. For example, quotaDef "TJ17"
		// with display code "1-1" gives "20171011-1"; when the config turns quota codes off, DEBH
		// is written empty.
		String specvalue = getExportSpecValue(quota.getQuotaDef(),dispCode);
		String code = config.isWithQuotaCode() ? specvalue+dispCode : "";
		writerStr(writer, "DEBH", code);
		if(config.isExportNameWithTag()){
			writerStr(writer,"XMMC",  quota.getTagName());
		}else{
			writerStr(writer, "XMMC",quota.getDispName());
		}
		writerStr(writer, "JLDW", quota.getCalcUnit());
		writerStr(writer, "GCSL", quota.getFormatQty());

		if(this.config.isExportListing()){//导出清单解析标准
			writerStr(writer,"ZHDJ", "0");
			writerStr(writer,"HJ", "0");
			writerStr(writer, "JSGD","");
			writerStr(writer, "HSJL", "");
			writerStr(writer, "RGF","0");
			writerStr(writer, "CLF","0");
			writerStr(writer, "SBF","0");
			writerStr(writer, "JXF","0");
			writerStr(writer, "ZHF","0");
			writerStr(writer, "QGF","0");
			writerStr(writer, "LR","0");
			writerStr(writer, "GF","0");
			writerStr(writer, "SJ","0");
		}else{
			writerDec(writer, "ZHDJ",quota.getPrice(),dec);
			writerDec(writer, "HJ",quota.getTotal(),dec);
			writerStr(writer, "JSGD","");
			writerStr(writer, "HSJL", BidConverterUtil17.getListStringValue(quota.getDisplayAdjExprList(),SEPARATE_STRING));

			ValueSet vs = quota.getPriceValueSet();
			writerDec(writer, "RGF",vs.getValue("RGFHJ"),  dec);
			writerDec(writer, "CLF",vs.getValue("CLFHJ"),  dec);
			writerDec(writer, "SBF",vs.getValue("YGSBFHJ"),dec);
			writerDec(writer, "JXF",CalcUtil.getJXFHJ(vs),  dec);
			writerStr(writer, "ZHF","0");
			// Management fee, profit, levies and tax are written only for a quota whose owner is a
			// Listing; any other owner gets empty strings.
			if(quota.getOwner() instanceof Listing){
				writerDec(writer, "QGF",vs.getValue("QGF"),dec);
				writerDec(writer, "LR", vs.getValue("LR"), dec);
				writerDec(writer, "GF", vs.getValue("GF"), dec);//规费
				writerDec(writer, "SJ", vs.getValue("SJ"), dec);//税金

			}else{
				writerStr(writer, "QGF", "");
				writerStr(writer, "LR", "");
				writerStr(writer, "GF", "");
				writerStr(writer, "SJ", "");
			}
		}
		List<BaseItem> contents = quota.getChildren();
		// See needEmptyDEXHLNode for the four cases that write a blank DEXHL instead of content
		// rows.
		if(needEmptyDEXHLNode(quota,contents)){
			BidConverterUtil17.writeBlankNode4DEXHL(writer);
		}else{
			writer.startNode("DEXHL");
			for (BaseItem item : contents) {
				if(item instanceof Content){
					// Content rows that have no material are left out of the export.
					if(((Content) item).getMaterial() == null){
						continue;
					}
				}
				writeObj(context, writer, "XHL", item);
			}
			writer.endNode();
		}

		CostTab costtab = quota.getCostTab();
		// A quota without a cost tab, or with an empty one, gets a blank ZHDJZC node.
		if(costtab==null || !costtab.hasChildren()){
			BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
			return;
		}
		List<BaseItem> items = costtab.getChildren();
		if(costtab.isAMode()){
			// In A mode, the fee rows become the level-1 items plus the rows synthesized by
			// addRCJitem.
			items = addRCJitem(items,quota,dec);
		}
		// Checked after the A-mode rebuild, so an empty rebuilt list or a config with codes off
		// also writes a blank node.
		if(CollectionUtil.isEmpty(items) || (!config.isWithQuotaCode())){
			BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
			return;
		}
		writer.startNode("ZHDJZC");
		writerStr(writer,"BZ","");
		int xh = 0;
		for(BaseItem item : items){
			if(!(item instanceof CalcCostItem)){
				continue;
			}
			CalcCostItem costitem = (CalcCostItem)item;
			writer.startNode("FYXM");
			// In A mode, XH counts 1..n over the CalcCostItem rows actually written; otherwise the
			// item's own sequence number is used.
			writerStr(writer,"XH",costtab.isAMode() ? String.valueOf(++xh) : costitem.getSno() );
			// readQuotaCostTab maps this export name back to "机械费" on import.
			if("机械费".equals(costitem.getName())){
				writerStr(writer,"XMMC","施工机械使用费");
			}else{
				writerStr(writer,"XMMC",costitem.getName());
			}
			if(this.config.isExportListing()){//导出清单解析标准
				// A rate of 100, allowing for floating-point error, is written as FL "0" with the
				// raw base expression; on import, readQuotaCostTab turns FL "0" back into 100.
				if(Math.abs(costitem.getRate()-100)<0.0000001){
					writerStr(writer,"FL", "0");
					writerStr(writer,"JSBF",costitem.getBaseExpression());
				}else{
					writerDec(writer,"FL", costitem.getRate(),3);
					writerStr(writer,"JSBF", getJSBF(costitem, costtab.isAMode()));
				}
				writerStr(writer,"JE", "0");
			}else{
				if(Math.abs(costitem.getRate()-100)<0.0000001){
					writerStr(writer,"FL", "0");
					writerStr(writer,"JSBF",costitem.getBaseExpression());
				}else{
					writerDec(writer,"FL", costitem.getRate(),3);
					writerStr(writer,"JSBF", getJSBF(costitem, costtab.isAMode()));
				}

				writerDec(writer,"JE", costitem.getTotal(),dec);
			}
			writerStr(writer,"AQWMF","0");
			writer.endNode();//FYXM
		}
		writer.endNode();//ZHDJZC
	}

	/**
	 * 是否需要生成空白的DEXHL节点
	 * @param quota
	 * @param contents
	 * @return
	 */
	protected boolean needEmptyDEXHLNode(Quota quota, List<BaseItem> contents) {
		// True when there are no contents, when quota codes are off, when the bid list type
		// differs from BIDLIST_TYPE, or when the quota is an FJ cost quota.
		if(CollectionUtil.isEmpty(contents) ||
				 (!config.isWithQuotaCode()) ||
				 (config.getBidListingType() != ConvertConfig.BidListType.BIDLIST_TYPE) ||
				 CostQuotaUtil.isFJCostQuota(quota)
				 ){
			return true;
		}
		return false;
	}


	/**
	 * Wraps the base in brackets times the rate, for example "1+2" becomes "[1+2]*费率". In A mode
	 * the 综合单价 row keeps its raw base, which is the sum expression built by getExpr. An empty base
	 * gives "".
	 */
	protected String getJSBF(CalcCostItem item,boolean isAmode){
		String baseExpression = item.getBaseExpression();//计算基数
		if(StringUtil.isStringEmptyOrNull(baseExpression)){
			return "";
		}
		if(isAmode && "综合单价".equals(item.getName())){
			return baseExpression;
		}
		return "["+baseExpression+"]*费率";
	}

	/**
	 * 在一级费用项前加入机械费、材料费、人工费，末尾加入按各项之和计算的综合单价
	 * @param items
	 * @param quota
	 * @param dec
	 * @return
	 */
	protected List<BaseItem> addRCJitem(List<BaseItem> items,Quota quota,int dec){
		// Trace with level-1 items [A,B]: each insert at position 0 goes to the front, giving
		// [M,A,B], then [C,M,A,B], then [R,C,M,A,B]. getExpr then yields "1+2+3+4+5", and the
		// total row is appended sixth. With no level-1 items the same order results, because
		// buildRCJitem appends when the list is empty.
		List<BaseItem> result = getLevel1Items(items);

		buildRCJitem("施工机械使用费", getQuotaValue(quota, "JXFHJ", dec), "",result,0);
		buildRCJitem("材料费",getQuotaValue(quota, "CLFHJ", dec), "",result,0);
		buildRCJitem("人工费",getQuotaValue(quota, "RGFHJ", dec), "",result,0);

		// Built before the total row is added, so the expression sums every preceding row but not
		// the total itself.
		String expr = getExpr(result);
		buildRCJitem("综合单价", quota.getPrice(), expr,result,-1);
		// Only the rows added here are numbered; the quota's own level-1 cost items keep their
		// numbers, and marshal writes XH by position in A mode.
		reSno(result);

		return result;
	}

	/**
	 * Keeps only FlatCalcCostItem entries at level 1; items of any other type are dropped. An
	 * empty or null list gives an empty result.
	 */
	private List<BaseItem> getLevel1Items(List<BaseItem> items){
		List<BaseItem>result=new ArrayList<BaseItem>();
		if(CollectionUtil.isEmpty(items)){
			return result;
		}
		for(BaseItem item:items){
			if(item instanceof FlatCalcCostItem &&
					((FlatCalcCostItem)item).getLevel()==1){
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Reads the result value set, not the price value set that marshal uses; a missing value
	 * counts as 0, otherwise it is rounded with dec.
	 */
	private double getQuotaValue(Quota quota,String flag,int dec){
		ValueSet vs=quota.getResultValueSet();
		Double value = vs.getValue(flag);
		if(value==null){
			return 0;
		}
		return FuncMath.roundFloatTo(value, dec);
	}

	/**
	 * The counter advances for every flat item, but a number is set only where the sequence number
	 * is blank; for example, a blank item in third place receives "3" even when the items before
	 * it keep their own numbers.
	 */
	private void reSno(List<BaseItem> items){
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		int i = 1;
		for(BaseItem item : items){
			if(!(item instanceof FlatCalcCostItem)){
				continue;
			}
			FlatCalcCostItem flatitem = (FlatCalcCostItem)item;
			String sno = String.valueOf(i++);
			if(StringUtil.isStringEmptyOrNull(flatitem.getSno())){
				flatitem.setSno(sno);
			}
		}
	}

	/**
	 * For three items this gives "1+2+3"; for an empty list it gives "".
	 */
	private String getExpr(List<BaseItem> items){
		// 生成 1+2+...+n 形式的表达式
		StringBuilder sb = new StringBuilder();
		for(int i = 0 ;i < items.size(); i++){
			sb.append((i+1)+"+");
		}
		String temp = sb.toString();
		if(temp.endsWith("+")){
			temp = temp.substring(0, temp.length()-1);
		}
		return temp;
	}

	/**
	 * A non-negative pos inside the list inserts there. A negative pos, a pos past the last index,
	 * or an empty list appends instead. The synthesized rows always have rate 0.
	 */
	private void buildRCJitem(String name,double total,String expr,List<BaseItem> items, int pos){
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setName(name);
		item.setRate(0);
		item.setTotal(total);
		item.setBaseExpression(expr);
		if(pos >= 0 && (pos <= (items.size()-1))){
			items.add(pos,item);
		}else{
			items.add(item);
		}
	}

	/**
	 * 获得导出的定额标准信息
	 * @param spec
	 * @return
	 */
	protected String getExportSpecValue(String spec, String code){
		// Linear search of SPECNAMES; returns the export code at the matching index. A null spec,
		// an empty spec, a spec shorter than 4 characters, or an unknown spec all give "".
		if(spec == null || ("").equals(spec) || spec.length() < 4 ){
			return "";
		}
		int index = 0;
		for(String value:SPECNAMES){
			if(value.equals(spec)){
				return EXPORT_SPEC_CODES[index];
			}
			index++;
		}
		return "";
	}

	//导入实现

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		//名字和编号不同时为空才需要导入
		String name = reader.getAttribute("XMMC");
		//定额编号bh
		String bh = reader.getAttribute("DEBH");
		if(StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bh)){
			return null;
		}
		// The quota is created through the project controller before anything else is read; if
		// none is created, the element is skipped.
		Quota quota =  BidProjectHelper.bidprojectCtrl.addQuota();
		if(quota == null){
			return null;
		}
		String[] codelist = null;
		// codelist stays null when DEBH is absent, and applyQuota accepts that case.
		if(!StringUtil.isStringEmptyOrNull(bh)){
			codelist = getFilterCode(bh);
			// The quota code is set only when the filtered number is non-empty.
			if(!(codelist[1]== null || ("").equals(codelist[1]))){
				quota.setCode(codelist[1]);
			}
		}else{
			quota.setCode("");
		}

		quota.setCalcUnit(reader.getAttribute("JLDW"));
		quota.getFormula().setRatio(1.0);
		quota.setQtyExpr(reader.getAttribute("GCSL"));

		applyQuota(codelist, reader.getAttribute("XMMC"),quota);

		// Set after applyQuota, so the file's XMMC is the final name.
		quota.setName(name);
		// When the library does not build the contents, they are read from the file and the stone
		// adjustment runs here; in the other case, applyQuota runs that adjustment itself.
		if(!config.isApplyQuota()){
			readContent(reader,quota, context);
			StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, false);
		}

		return quota;
	}

	/**
	 * Each moveDown is paired with a moveUp so the reader ends on the quota element. Each XHL
	 * child is converted as a Content, with the quota passed as the parent object.
	 */
	private void readContent(HierarchicalStreamReader reader,Quota quota, UnmarshallingContext context){
		String nodeName;
		while(reader.hasMoreChildren()){
			reader.moveDown();
			nodeName = reader.getNodeName();
			if(StringUtil.sameStr(nodeName, "DEXHL")){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					nodeName = reader.getNodeName();
					if(StringUtil.sameStr(nodeName, "XHL")){
						context.convertAnother(quota, Content.class);
					}
					reader.moveUp();
				}
			}else if(StringUtil.sameStr(nodeName, "ZHDJZC")){
				readQuotaCostTab(reader, quota);
			}
			reader.moveUp();
		}
	}

	/**
	 * 获取定额费用费率
	 * @param reader
	 * @param quota
	 */
	private void readQuotaCostTab(HierarchicalStreamReader reader,Quota quota){
		CostTab costTab = quota.getCostTab();
		String bzlb = config.getBzlb();
		// Rates are not read when there is no cost tab, when the cost tab is empty, when the
		// standard category is empty, or when the category contains "清单".
		if(costTab == null || !costTab.hasChildren() || StringUtil.isEmpty(bzlb) ||
				bzlb.contains("清单") ){
			return;
		}
		boolean isIndependent = false;
		String nodeName;
		while(reader.hasMoreChildren()){
			reader.moveDown();
			nodeName = reader.getNodeName();
			if(StringUtil.sameStr(nodeName, "FYXM")){
				String feeName = readStrValue(reader, "XMMC");
				if("施工机械使用费".equals(feeName)){
					feeName = "机械费";
				}
				String rate = readStrValue(reader, "FL");//费用费率
				String total = readStrValue(reader, "JE");// 费用金额
				// Rows with a zero amount are skipped, matching export, which writes JE "0" in
				// listing mode.
				if(NumberUtil.isDouble(total) && Double.valueOf(total) == 0) {
					reader.moveUp();
					continue;
				}
				// Reverses export, which writes a rate of 100 as "0".
				if(StringUtil.sameStr("0", rate)){
					rate = "100";
				}
				CalcCostItem calcItem = costTab.getItemByName(feeName);
				// A row is skipped when its rate is not numeric, when no item has that name, or
				// when its rate equals the current one. For example, FL "12.5" against a current
				// rate of 10 sets 12.5 and marks the tab as changed.
				if(!(NumberUtil.isDouble(rate)) || (calcItem == null) || NumberUtil.sameDouble(Double.valueOf(rate), calcItem.getRate())){
					reader.moveUp();
					continue;
				}
				isIndependent = true;
				calcItem.setRate(Double.valueOf(rate));
			}
			reader.moveUp();
		}
		// The cost tab is stored back only when at least one rate changed.
		if(isIndependent){
			quota.setCostTab(costTab);
		}
	}

	protected String[] getFilterCode(String code) {
		if(!StringUtil.isStringEmptyOrNull(code)){
			int index = 0;
			// Truncates at the first adjustment marker found, so "20171011-1换" becomes
			// "20171011-1".
			for(String value:QUOTA_ADJUST_CODE){
				index = code.indexOf(value);
				if(index > -1){
					break;
				}
			}
			if(index > -1){
				code = code.substring(0,index);
			}
		}

		// Slot 0 holds the specialty short name (null when unknown); slot 1 holds the quota number
		// left after the prefix.
		String[] codelist = new String[2];
		// An all-digit 8-character code keeps its full digits as the number, while the specialty
		// is guessed from the code.
		if(code.length() == 8 ){
			String quotaCode = code.substring(0,8);
			// 判断是否8位数字
			if(quotaCode.matches("\\d{8}")){
				String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper.bidprojectCtrl.getProject().is17CostQuota());
				if (!StringUtil.isStringEmptyOrNull(spec)) {
					codelist[0] = spec;
				}
			}
		}
		// For example, "20021-5" gives "XS02" with "1-5", and "GJ071-3" gives "GJ07" with "1-3".
		if (code.matches("^(2002|GJ07)\\d{1,2}-\\d+") && codelist[0] == null) {
			String prefix = code.substring(0, 4);
			if("2002".equals(prefix)){
				codelist[0] = "XS02";
				code = code.substring(4);
			}else if("GJ07".equalsIgnoreCase(prefix)){
				codelist[0] = "GJ07";
				code = code.substring(4);
			}
		}

		// Trace: "20171011-1" has no entry in incorrectSpecMap, so the whole code is tested; it
		// starts with "2017101" at index 0, giving "TJ17" and "1-1". "20103011-2" is remapped to
		// "2012301", which matches "20123", giving "AZ12" and "1-2". A code with no match keeps a
		// null specialty and its whole text.
		if(code.length() > 7 && codelist[0] == null){
			int index = 0;
			for(String value:IMPORT_SPEC_CODES){
				String specCode = incorrectSpecMap.get(code.substring(0, 7));
				if (specCode == null) {
					specCode = code;
				}
				if(specCode.startsWith(value)){
					codelist[0] = SPECNAMES[index];
					code = code.substring(7);
					break;
				}
				index++;
			}
		}
		codelist[1] = code;
		return codelist;
	}


	/**
	 * The method goes past the first check only when a library number was found. With a code but
	 * no known specialty, the model carries only the name "补充定额".
	 */
	private void applyQuota(final String[] codelist,String name, Quota quota){

		QuotaDataModel qdm = new QuotaDataModel();
		if(!(codelist == null || codelist[1]== null || ("").equals(codelist[1]))){
			if(codelist[0] != null){
				List<AvailableQuotaSpecialty> quotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
				// Specialties are matched on their short name; the first non-null library result
				// ends the search. If every query returns null, the method returns early.
				for(AvailableQuotaSpecialty quotaSpec : quotaSpecs){
					if(quotaSpec.getShortName() != null &&
							quotaSpec.getShortName().equals(codelist[0])){
						IQuotaService quotaService = ServiceFactory.createService(
								IQuotaService.class);
						//导入定额库
						String qno = codelist[1].toUpperCase();
						//定额号去掉结尾的L
						if(qno.endsWith("L")){
							qno = qno.substring(0,qno.length()-1);
							quota.setCode(qno);
						}
						qdm = quotaService.queryQuotaDetail(codelist[0], qno);
						if(qdm!=null){
							break;//找到即退出
						}
					}
				}
			}else{
				qdm.setName("补充定额");
			}
		}

		if(qdm == null || StringUtil.isStringEmptyOrNull(qdm.getNumber()) ){
			return;
		}
		quota.setQuotaDef(qdm.getSpec());
		quota.setWorkCode(qdm.getWorkCode());
		IGjService gjService = ServiceFactory.createService(IGjService.class);
		// The flag is on only for the span of content generation and stone adjustment, and is
		// switched off again afterwards.
		gjService.setUseFirstGJ(true);
		if(config.isApplyQuota()){
			QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber() == null);
			StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, false);
		}
		gjService.setUseFirstGJ(false);
	}


	protected ConvertConfig getConfig() {
		return config;
	}


	@Override
	public boolean canConvert(Class type) {
		// Matches the Quota class exactly; subclasses are not handled by this converter.
		return Quota.class.equals(type);
	}

}
