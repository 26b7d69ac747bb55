/*
 * Converts Quota objects to and from the bid exchange XML through XStream. On export, marshal
 * writes the code, name, unit, quantity, amounts, fee category (QFLB), the consumption node
 * (DEXHL) and the cost-breakdown node (ZHDJZC), with each choice driven by ConvertConfig. On
 * import, unmarshal reads the node's attributes, creates a quota through BidProjectHelper's
 * controller, splits DEBH into a spec short name and a quota number in getFilterCode, and then
 * loads the definition in applyQuota. Both directions rely on the index-aligned spec tables and on
 * the fee-category maps that the constructors build before any conversion runs.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BidQuotaConverter extends BidAbstractConverter implements Converter {
	/**
	 * For each unit-project type, holds raw "source=target" lines for fee categories; these are
	 * parsed into qflbMap by initQFLBFrom.
	 */
	private Map<String, List<String>> qflbListMap = new HashMap<String, List<String>>();
	/**
	 * Maps a unit-project type to a lookup from the quota's own fee category to the category
	 * written on export; getQuotaQFLB reads it.
	 */
	private Map<String, Map<String, String>> qflbMap = new HashMap<String, Map<String, String>>();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean canConvert(Class type) {
		// Only the exact Quota class matches, so subclasses are not handled by this converter.
		return Quota.class.equals(type);
	}

	// 用于导出的定额规格代码
	protected static String[] EXPORT_SPEC_CODES = { "2005101", "2002101", "2005201", "2002201", "2002301", "2005401",
			"2001401", "2005501", "2002501", "2007601", "2002", "2012301", "GJ07", "2016203" };
	// 用于导入的定额规格代码
	protected static String[] IMPORT_SPEC_CODES = { "2005101", "2002101", "2005201", "2002201", "2002301", "200540",
			"200140", "2005501", "2002501", "2007601", "2002", "20123", "GJ07", "2016203" };

	/**
	 * These three arrays are index-aligned: SPECNAMES[i] pairs with EXPORT_SPEC_CODES[i] on export
	 * and with IMPORT_SPEC_CODES[i] on import. For example, SZ05 exports as 2005401 and is
	 * recognised on import by the prefix 200540. Keep all three arrays the same length and in the
	 * same order.
	 */
	protected static String[] SPECNAMES = { "TJ05", "TJ02", "ZS05", "ZS02", "AZ02", "SZ05", "SZ01", "YL05", "YL02",
			"WH07", "XS02", "AZ12", "GJ07", "GJ16" };

	protected static final String QUOTA_02_SPEC_PATTERN = "\\d+-.+";
	/**
	 * Joins the displayed adjustment expressions into the single HSJL text.
	 */
	protected static final String SEPARATE_STRING = "//";
	
	/** 替、调 */
	protected static final String[] QUOTA_ADJUST_CODE={"换", "T"};

	/**
	 * Replaces a seven-character code prefix with the spec code used for matching on import; for
	 * example, 2010301 is matched as 2012301, which starts with the import code 20123 and so maps
	 * to AZ12.
	 */
	private Map<String, String> incorrectSpecMap;

	/**
	 * Export options (quota code, names, listing mode, bid list type) come from here; unmarshal
	 * does not read it.
	 */
	private ConvertConfig config;

	public BidQuotaConverter(ConvertConfig config) {
		this.config = config;
		iniData();
	}

	public BidQuotaConverter() {
		iniData();
	}
	
	private void iniData() {
		incorrectSpecMap = new HashMap<String, String>();
		incorrectSpecMap.put("2010301", "2012301");
		
		qflbListMap.put("土建", CollectionUtil.createList(
				new String[] { "不计企管费=", "01土(石)方工程=土(石)方工程", "02桩与地基基础工程=桩与地基基础工程", "03砌筑工程一类=砌筑工程一类",
						"03砌筑工程二类=砌筑工程二类", "03砌筑工程三类=砌筑工程三类", "04混凝土及钢筋混凝土工程一类=混凝土及钢筋混凝土工程一类",
						"04混凝土及钢筋混凝土工程二类=混凝土及钢筋混凝土工程二类", "04混凝土及钢筋混凝土工程三类=混凝土及钢筋混凝土工程三类", "05厂库房大门、特种门、木结构工程=厂库房大门、特种门、木结构工程",
						"06金属结构工程一类=金属结构工程一类", "06金属结构工程二类=金属结构工程二类", "06金属结构工程三类=金属结构工程三类", "07屋面及防水工程=屋面及防水工程",
						"08防腐、隔热、保温工程=防腐、隔热、保温工程", "09混凝土、钢筋混凝土模板及支架一类=混凝土、钢筋混凝土模板及支架一类",
						"09混凝土、钢筋混凝土模板及支架二类=混凝土、钢筋混凝土模板及支架二类", "09混凝土、钢筋混凝土模板及支架三类=混凝土、钢筋混凝土模板及支架三类", "10脚手架一类=脚手架一类",
						"10脚手架二类=脚手架二类", "10脚手架三类=脚手架三类", "11垂直运输机械=垂直运输机械", "12大型机械设备进出场及安拆=大型机械设备进出场及安拆", "13其他工程=其他工程",
						"装饰08人工搬运=人工搬运" }));

		// Decoration (装饰) shares the very same list object as civil works (土建), so both types get
		// identical mappings.
		qflbListMap.put("装饰", qflbListMap.get("土建"));

		qflbListMap.put("安装", CollectionUtil.createList(new String[] { "不计企管费=", "人工挖填土=人工挖填土、开挖路面、凿槽、打洞",
				"人工开挖路面=人工挖填土、开挖路面、凿槽、打洞", "人工凿槽、打洞=人工挖填土、开挖路面、凿槽、打洞", "其他安装工程一类=其他安装工程一类",
				"其他安装工程二类=其他安装工程二类", "其他安装工程三类=其他安装工程三类" }));

		qflbListMap
				.put("市政", CollectionUtil.createList(new String[] { "不计企管费=", "0101土石方及拆除通用工程=通用土方、拆除项目",
						"0102其他通用项目=通用其他项目", "02道路工程=道路工程", "03桥涵工程一类=桥涵工程一类", "03桥涵工程二类=桥涵工程二类",
						"03桥涵工程三类=桥涵工程三类", "04隧道工程一类=隧道工程一类", "04隧道工程二类=隧道工程二类", "04隧道工程三类=隧道工程三类",
						"0501顶管排水工程=排水顶管工程", "0502其他排水工程=排水其他工程", "06给水、燃气工程=给水工程", "07路灯工程=路灯工程",
						"市政维护0101土石方及拆除通用工程=通用土方、拆除项目", "市政维护0102其他通用项目=通用其他项目", "市政维护02道路工程=道路工程",
						"市政维护03桥梁工程一类=桥涵工程一类", "市政维护03桥梁工程二类=桥涵工程二类", "市政维护03桥梁工程三类=桥涵工程三类",
						"市政维护0401顶管排水工程=排水顶管工程", "市政维护0402其他排水工程=排水其他工程", "市政维护05路灯工程=路灯工程" }));
		qflbListMap.put("园林", CollectionUtil.createList(new String[] { "不计企管费=", "09绿化种植工程一类=绿化种植工程二类",
				"09绿化种植工程二类=绿化种植工程二类", "09绿化种植工程三类=绿化种植工程三类", "10绿化养护工程一类=绿化养护工程二类",
				"10绿化养护工程二类=绿化养护工程二类", "10绿化养护工程三类=绿化养护工程三类", "11假山石工程=假山石工程", "12园路及园桥工程=园路及园桥工程",
				"13园林设施及小品工程=园林设施及小品工程", "14构件及材料运输工程=构件及材料运输工程", "砌筑工程一类=砌筑工程一类", "砌筑工程二类=砌筑工程二类",
				"砌筑工程三类=砌筑工程三类", "混凝土及钢筋混凝土工程一类=混凝土及钢筋混凝土工程一类", "混凝土及钢筋混凝土工程二类=混凝土及钢筋混凝土工程二类",
				"混凝土及钢筋混凝土工程三类=混凝土及钢筋混凝土工程三类", "厂库房大门、特种门、木结构工程一类=木作工程一类", "厂库房大门、特种门、木结构工程二类=木作工程二类",
				"厂库房大门、特种门、木结构工程三类=木作工程三类", "屋面及防水工程一类=屋面工程一类", "屋面及防水工程二类=屋面工程二类", "屋面及防水工程三类=屋面工程三类",
				"防腐、隔热、保温工程=装饰装修工程", "混凝土、钢筋混凝土模板及支架=脚手架工程", "建筑其他工程=地面工程" }));
		
		
		// Must run after every list above has been put, because it builds qflbMap from the
		// contents at this moment.
		initQFLBFrom(qflbListMap);
		
	}
	
	private void initQFLBFrom(Map<String, List<String>> listMap) {
		Set<Map.Entry<String, List<String>>> entrySet = listMap.entrySet();
		for(Map.Entry<String, List<String>> entry: entrySet){
			String spec = entry.getKey();
			Map<String, String> map = new HashMap<String, String>();
			// The inner map is registered before it is filled; this works because the same
			// reference is then populated below.
			qflbMap.put(spec, map);
			List<String> list = entry.getValue();
			for(String line: list){
				// A line such as "不计企管费=" splits into one part, because split drops trailing empty
				// strings, so it maps to "".
				String[] parts = line.split("=");
				if(parts.length ==2){
					map.put(parts[0].trim(), parts[1].trim());
				}else{
					map.put(parts[0].trim(), "");
				}
			}
		}
	}
	
	
	@Override
	protected String[] getProperties() {
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Quota quota = (Quota) source;
		// The same precision argument goes to every amount field and to the synthesized A-mode
		// rows, so they all round alike.
		int dec = -2;

		String dispCode = quota.getDispCode();
		if (null == dispCode) {
			dispCode = "";
		}
		// 定额规格
		String specvalue = getExportSpecValue(quota.getQuotaDef(), dispCode);
		// For example, spec TJ05 with display code "1-1" gives "20051011-1"; an unknown spec
		// yields just the display code.
		String code = (config.isWithQuotaCode() ? specvalue + dispCode : "");
		// 定额编号
		writerStr(writer, "DEBH", code);
		// 定额名称
		if (config.isExportNameWithTag()) {
			writerStr(writer, "XMMC", quota.getTagName());
		} else {
			writerStr(writer, "XMMC", quota.getDispName());
		}
		// 计量单位
		writerStr(writer, "JLDW", quota.getCalcUnit());
		// 工程数量
		writerStr(writer, "GCSL", quota.getFormatQty());

		// 导出清单或不带定额编号时，金额类字段均导出0
		if ((config.isExportListing() || !config.isWithQuotaCode())) {
			// 综合单价
			writerStr(writer, "ZHDJ", "0");
			// 合价
			writerStr(writer, "HJ", "0");
			// 取费类别
			writerStr(writer, "QFLB", getQuotaQFLB(quota));
			// 计算公式
			writerStr(writer, "JSGD", "");
			// 换算说明
			writerStr(writer, "HSJL", "");
			//人工费
			writerStr(writer, "RGF", "0");
			//材料费
			writerStr(writer, "CLF", "0");
			//机械费
			writerStr(writer, "JXF", "0");
			// 企管费
			writerStr(writer, "QGF", "0");
			//风险费
			writerStr(writer, "FXF", "0");
			//利润
			writerStr(writer, "LR", "0");
			

		} else {
			// 综合单价
			writerDec(writer, "ZHDJ", quota.getPrice(), dec);
			// 合价
			writerDec(writer, "HJ", quota.getTotal(), dec);
			// 取费类别
			writerStr(writer, "QFLB", getQuotaQFLB(quota));
			// 计算公式
			writerStr(writer, "JSGD", "");
			// 换算说明
			writerStr(writer, "HSJL",  BidConverterUtil.getListStringValue(quota.getDisplayAdjExprList(), SEPARATE_STRING));
			// Labour, material and fee amounts come from result keys; the machinery total is
			// computed by CalcUtil rather than read from a single key.
			ValueSet vs = quota.getResultValueSet();
			writerDec(writer, "RGF", vs.getValue("RGFHJ"), dec);
			//材料费
			writerDec(writer, "CLF", vs.getValue("CLFHJ"), dec);
			//机械费
			writerDec(writer, "JXF", CalcUtil.getJXFHJ(vs), dec);
			// 企管费
			writerDec(writer, "QGF", vs.getValue("QGF"), dec);
			//风险费
			writerDec(writer, "FXF", vs.getValue("FXF"), dec);
			//利润
			writerDec(writer, "LR", vs.getValue("LR"), dec);
		}

		// 招标清单类型时导出定额消耗量
		if (config.getBidListingType() == ConvertConfig.BidListType.BIDLIST_TYPE) {
			List<BaseItem> contents = quota.getChildren();
			// 无子项、不带定额编号或为FJ费用定额时导出空节点
			if (CollectionUtil.isEmpty(contents) || (!config.isWithQuotaCode()) || CostQuotaUtil.isFJCostQuota(quota)) {
				// An empty DEXHL node is still written so that the element is always present in
				// the output.
				BidConverterUtil.writeBlankNode4DEXHL(writer);
			} else {
				writer.startNode("DEXHL");
				for (BaseItem item : contents) {
					writeObj(context, writer, "XHL", item);
				}

				writer.endNode();
			}
		} else {
			BidConverterUtil.writeBlankNode4DEXHL(writer);
		}

		// 费用项
		CostTab costtab = quota.getCostTab();
		if (costtab != null && costtab.hasChildren()) {
			List<BaseItem> items = costtab.getChildren();
			// In A mode, the exported rows are only the level-1 items plus synthesized
			// 人工/材料/机械/综合单价 rows. The shared level-1 items keep their Sno; XH is written by
			// position below.
			if(costtab.isAMode()){
				// In A mode the list is replaced by a new list; the quota's cost tab itself is
				// left unchanged, apart from any Sno that reSno fills in on shared level-1 items.
				items = addRCJitem(items, quota, dec);
			}
			// 子目没有费用明细不导出费用明细
			if (CollectionUtil.isEmpty(items) || (!config.isWithQuotaCode())) {
				BidConverterUtil.writeBlankNode4ZHDJZC(writer);
			} else {
				writer.startNode("ZHDJZC");
				// 综合单价组成
				writerStr(writer, "BZ", "");
				// Counts only the CalcCostItem rows that are actually written, so the A-mode XH
				// values stay consecutive.
				int xh = 0;
				for (BaseItem item : items) {
					if (item instanceof CalcCostItem) {
						CalcCostItem costitem = (CalcCostItem) item;
						writer.startNode("FYXM");
						// 序号
						writerStr(writer, "XH", costtab.isAMode() ? String.valueOf(++xh) : costitem.getSno());
						// Machinery is written under the bid format's name 施工机械使用费.
						if ("机械费".equals(costitem.getName())){
							writerStr(writer, "XMMC", "施工机械使用费");
						}else{
							// 项目名称
							writerStr(writer, "XMMC", costitem.getName());
						}
						// The listing and priced branches differ only in JE: a listing export
						// writes 0 instead of the item total.
						if (config.isExportListing()) {
							// 费率
							if (Math.abs(costitem.getRate() - 100.0) < 1e-07) {
								//费率100的时候就输入0
								writerStr(writer, "FL", "0");
								// At rate 100 the raw base expression is written, without the
								// "[...]*费率" wrapper that getJSBF adds.
								writerStr(writer, "JSBF", costitem.getBaseExpression());
							} else {
								writerDec(writer, "FL", costitem.getRate(), 3);
								writerStr(writer, "JSBF", getJSBF(costitem, costtab.isAMode()));
							}

							// 金额
							writerStr(writer, "JE", "0");
						} else {
							// 费率
							if (Math.abs(costitem.getRate() - 100.0) < 1e-07) {
								//费率100的时候就输入0
								writerStr(writer, "FL", "0");
								writerStr(writer, "JSBF", costitem.getBaseExpression());
							} else {
								writerDec(writer, "FL", costitem.getRate(), 3);
								writerStr(writer, "JSBF", getJSBF(costitem, costtab.isAMode()));
							}

							// 金额
							writerDec(writer, "JE", costitem.getTotal(), dec);
						}
						// 安全文明施工费 这里没有这个值
						writerStr(writer, "AQWMF", "0");
						// 规费 这里没有这个值
						writerStr(writer, "GF", "0");
						writer.endNode();
					}
				}

				writer.endNode();
			}
		} else {
			BidConverterUtil.writeBlankNode4ZHDJZC(writer);
		}

	}

	/**
	 * For example, base "1+2" becomes "[1+2]*费率". The A-mode 综合单价 row keeps its plain positional
	 * sum from getExpr, and an empty base gives "".
	 */
	private String getJSBF(CalcCostItem item, boolean isAmode) {
		String baseExpression = item.getBaseExpression();
		if (StringUtil.isStringEmptyOrNull(baseExpression)) {
		    return "";
		}
		if(isAmode && "综合单价".equals(item.getName())){
			return baseExpression;
		}
		return "[" + baseExpression + "]*费率";
	}

	/**
	 * 新增人材机项
	 * 
	 * @param items
	 * @param quota
	 * @param dec
	 * @return
	 */
	private List<BaseItem> addRCJitem(List<BaseItem> items, Quota quota, int dec) {
		// The three inserts at position 0 run in reverse order, so the list starts 人工费, 材料费,
		// 施工机械使用费, followed by the level-1 items. With an empty start list the first row is
		// appended instead, and the resulting order is the same.
		List<BaseItem> result = getLevel1Items(items);
		// 新增综合单价中机械合价
		buildRCJitem("施工机械使用费", getQuotaValue(quota, "JXFHJ",dec), "", result, 0);
		// 材料费
		buildRCJitem("材料费", getQuotaValue(quota, "CLFHJ",dec), "", result, 0);
		// 人工费
		buildRCJitem("人工费", getQuotaValue(quota, "RGFHJ",dec), "", result, 0);
		// The sum is computed before 综合单价 is added, so it covers every row before it. For example,
		// two level-1 items give five rows and the expression "1+2+3+4+5".
		String expr = getExpr(result);
		//最后调整综合单价
		buildRCJitem("综合单价", quota.getPrice(), expr, result, -1);
		//整理序号
		reSno(result);
		return result;
	}

	/**
	 * 获取一级费用
	 * @param items
	 * @return
	 */
	private List<BaseItem> getLevel1Items(List<BaseItem> items) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		if (CollectionUtil.isEmpty(items)) {
			return result;
		}
		for (BaseItem item : items) {
			if (item instanceof FlatCalcCostItem) {
				FlatCalcCostItem fci = (FlatCalcCostItem) item;
				// Only top-level flat items are kept; deeper items and items that are not flat are
				// dropped from the A-mode export.
				if(fci.getLevel() == 1){
					result.add(fci);
				}
			}
		}
		return result;
	}

	/**
	 * @param quota
	 * @param flag
	 * @param dec
	 * @return
	 */
	private double getQuotaValue(Quota quota, String flag, int dec ) {
		ValueSet resultValueSet = quota.getResultValueSet();
		// A missing key counts as 0 rather than failing.
		Double value = resultValueSet.getValue(flag);
		if(value == null){
			return 0;
		}
		return FuncMath.roundFloatTo(value.doubleValue(), dec);
	}

	/**
	 * 重设序号
	 * @param items
	 */
	private void reSno(List<BaseItem> items){
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		int i =1;
		for (BaseItem item : items) {
			if (item instanceof FlatCalcCostItem) {
				FlatCalcCostItem fci = (FlatCalcCostItem) item;
				// The counter advances for every flat item, even when its Sno is kept, so a
				// filled-in number always equals the item's position.
				String sno = String.valueOf(i++);
				if (StringUtil.isStringEmptyOrNull(fci.getSno())) {
					fci.setSno(sno);
				}
			}
		}
	}
	/**
	 * @param items
	 * @return
	 */
	private String getExpr(List<BaseItem> items) {
		// For example, three items give "1+2+3"; an empty list gives "".
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i< items.size(); i++){
			builder.append((i+1)+"+");
		}
		String temp = builder.toString();
		if(temp.endsWith("+")){
			temp = temp.substring(0, temp.length()- 1);
		}
		return temp;
	}

	/**
	 * @param name
	 * @param total
	 * @param items
	 * @param pos
	 */
	private void  buildRCJitem(String name, double total, String expr,List<BaseItem> items, int pos) {
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setName(name);
		item.setRate(0);
		item.setTotal(total);
		item.setBaseExpression(expr);
		// An index of 0 on an empty list, or a negative index, falls through to append; addRCJitem
		// uses -1 to put 综合单价 last.
		if(pos >=0 && pos <= items.size() -1){
			items.add(pos, item);
		}else{
			items.add(item);
		}
	}

	/**
	 * 获取取费类别
	 * 
	 * @return
	 */
	private String getQuotaQFLB(Quota quota) {
		// Falls back step by step to the quota's own QFLB. For example, in a 土建 project with
		// category "03砌筑工程" and condition 工程类别 "一类", the direct lookup misses, the key "03砌筑工程一类"
		// hits, and the result is "砌筑工程一类".
		BaseItem target = quota.getOwnerItemByClass(UnitProject.class);
		String qflb = quota.getQFLB();
		if(target == null){
			return qflb;
		}
		UnitProject unitProject = (UnitProject)target;
		String type = unitProject.getUnitProjectType();
		Map<String, String> map = qflbMap.get(type);
		if(map == null){
			return qflb;
		}
		String mapQFLB = map.get(qflb);
		if(mapQFLB == null){
			CondSet condset = unitProject.getCondSet();
			if(condset != null){
				String subType = condset.getCondValue("工程类别");
				mapQFLB = map.get(qflb + subType);
			}
		}
		if(mapQFLB == null){
			mapQFLB = qflb;
		}
		return mapQFLB;
	}

	/**
	 * 获取定额规格编号
	 * 
	 * @param spec
	 * @return
	 */
	private String getExportSpecValue(String spec, String  code) {
		// Every entry in SPECNAMES has four characters, so a shorter spec can never match and is
		// rejected early.
		if(spec == null || "".equals(spec) || spec.length() < 4){
			return "";
		}
		int index = 0;
		for (String value : SPECNAMES) {
			if (value.equals(spec)) {
				return EXPORT_SPEC_CODES[index];
			}
			index++;
		}
		return "";
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("XMMC");
		String bh = reader.getAttribute("DEBH");
		// A node with neither a name nor a code yields null, and no quota is added to the project.
		if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bh)) {
			return null;
		}
		// The controller creates the quota before any field is parsed; if it returns null, null is
		// returned.
		Quota quota = BidProjectHelper.bidprojectCtrl.addQuota();
		if (null != quota) {
			String stringcode = reader.getAttribute("DEBH");
			String[] codelist = null;
			// With an empty code, codelist stays null, so applyQuota skips the lookup but still
			// applies its default empty data model.
			if (null == stringcode || "".equals(stringcode.trim())) {
				quota.setCode("");
			} else {
				codelist = getFilterCode(stringcode);
				// The code is set only when a number part remains after the spec prefix is
				// removed.
				if (null != codelist[1] && !"".equals(codelist[1])) {
					quota.setCode(codelist[1]);
				}				
			}
			quota.setCalcUnit(reader.getAttribute("JLDW"));
			quota.getFormula().setRatio(1.0);
			quota.setQtyExpr(reader.getAttribute("GCSL"));

			// The name from XMMC is set after applyQuota, so it is the name the quota keeps.
			applyQuota(codelist, reader.getAttribute("XMMC"), quota);
			quota.setName(reader.getAttribute("XMMC"));
		}
		return quota;

	}

	/**
	 * <p>
	 * 根据定额编号获取定额规格及最终的定额编号
	 * </p>
	 * 
	 * @param code
	 * @return
	 */
	protected String[] getFilterCode(String code) {
		// Cuts the code at the first marker found, trying 换 before T; for example, "20051011-1换"
		// becomes "20051011-1".
		String retcode=code;
		if(!StringUtil.isStringEmptyOrNull(code)){
			int index=0;
			for(String value:QUOTA_ADJUST_CODE){
				index = code.indexOf(value);
				if(index>-1){
					break;
				}
			}
			if(index>-1){
				retcode=code.substring(0, index);
			}else{
				retcode=code;
			}
		}
		String[] codelist = new String[2];
		// A bare eight-digit code such as "10110001" is kept whole, and its spec is guessed, with
		// a flag that depends on whether the project uses the 17 cost quota.
		if (retcode.length() == 8) {
			String quotaCode = retcode.substring(0, 8);
			if (quotaCode.matches("\\d{8}")) {
				String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper.bidprojectCtrl.getProject()
						.is17CostQuota());
				if (!StringUtil.isStringEmptyOrNull(spec)) {
					codelist[0] = spec;
				}
			}
		}

		// For example, "200201-5" gives spec XS02 and number "01-5".
		if (retcode.matches("^(2002|GJ07)\\d{1,2}-\\d+") && codelist[0] == null) {
			String prefix = retcode.substring(0, 4);
			if ("2002".equals(prefix)) {
				codelist[0] = "XS02";
				retcode = retcode.substring(4);
			} else if ("GJ07".equalsIgnoreCase(prefix)) {
				codelist[0] = "GJ07";
				retcode = retcode.substring(4);
			}
		}

		// 比如10110001
		if (retcode.length() > 7 && codelist[0] == null) {
			int index = 0;
			for (String value : IMPORT_SPEC_CODES) {
				// For example, "20103011-2" is tested as "2012301", which starts with 20123, so
				// the spec is AZ12 and the number is "1-2"; the substring is still cut from the
				// original code.
				String specCode = incorrectSpecMap.get(retcode.substring(0, 7));
				if(specCode == null){
					specCode = retcode;
				}
				// The first matching prefix wins. The specific codes 2002101 and 2002201 come
				// before the shorter "2002" in the array, so they are recognised first.
				if (specCode.startsWith(value)) {
					codelist[0] = SPECNAMES[index];					
					retcode = retcode.substring(7);
					break;
				}
				index++;
			}
		}

		// Element 0 is the spec short name, or null if none was recognised; element 1 is the
		// remaining number.
		codelist[1] = retcode;

		return codelist;
	}

	/**
	 * qdm starts as an empty model. With a spec, it becomes the first non-null detail returned for
	 * a matching short name, or null if every query returns null, in which case generation is
	 * skipped. Without a spec but with a number, it is named 补充定额.
	 */
	private void applyQuota(String[] codelist, String name, Quota quota) {
		QuotaDataModel qdm = new QuotaDataModel();
		if (codelist != null && codelist[1] != null && !"".equals(codelist[1])) {
			if (codelist[0] != null) {
				List<AvailableQuotaSpecialty> quotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
				for (AvailableQuotaSpecialty quotaSpec : quotaSpecs) {
					if (quotaSpec.getShortName() != null && quotaSpec.getShortName().equals(codelist[0])) {
						IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
						// 编号末尾的l/L表示费率换算
						String qno = codelist[1].toUpperCase();
						// The trailing L is removed both for the lookup and for the stored code.
						if(qno.endsWith("L")){
							qno = qno.substring(0, qno.length()- 1);
							quota.setCode(qno);
						}						
						qdm = quotaService.queryQuotaDetail(codelist[0], qno);
						if (qdm != null) {
							break;
						}
					}
				}
			} else {
				qdm.setName("补充定额");
			}
		}
		if (qdm != null) {
			quota.setQuotaDef(qdm.getSpec());
			quota.setWorkCode(qdm.getWorkCode());
			IGjService gjService = ServiceFactory.createService(IGjService.class);
			// The first-GJ flag is switched on only while the content is generated and stone
			// adjustment runs, and is switched off afterwards.
			gjService.setUseFirstGJ(true);
			// The second argument is true when the loaded definition has no number, which includes
			// the 补充定额 and no-code cases.
			QuotaContentGenerator.generateQuotaContent(quota, (qdm.getNumber() == null ? true : false));
			// 根据石料类型调整定额
			StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, false);
			gjService.setUseFirstGJ(false);
		}

	}

}
