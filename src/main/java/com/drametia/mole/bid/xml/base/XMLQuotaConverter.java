/*
 * Reads a quota element through XStream into a Quota created by the bid project controller. It
 * fills the code, unit, quantity expression, name, unit price and total from the values named
 * DEBH, JLDW, GCSL, XMMC, ZHDJ and HJ. getFilterCode splits a raw code into a specialty and the
 * code left after any specialty prefix is removed. applyQuota takes such a pair, looks up the
 * quota definition and builds the quota's content. The constructor runs iniData, which fills the
 * code correction map and the per-specialty fee category tables that the lookups rely on.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 定额结构转换
 */
public class XMLQuotaConverter extends XMLBaseConverter {
	protected static final String SEPARATE_STRING = "//";
	protected static final String[] QUOTA_ADJUST_CODE = new String[] { "换", "T" };
	protected String[] EXPORT_SPEC_CODES;
	/**
	 * IMPORT_SPEC_CODES and SPECNAMES are read as parallel arrays in getFilterCode: a code
	 * starting with the prefix at index i gets the specialty name at the same index.
	 */
	protected String[] IMPORT_SPEC_CODES;
	protected String[] SPECNAMES;
	public XMLQuotaConverter(ConvertConfig config) {
		super(config);
		iniData();
	}
	/**
	 * 无详细计算标准，编码有误的定额
	 */
	private Map<String, String> incorrectSpecMap;
	
	/**
	 * Matches only the exact Quota class, so subclasses of Quota are not handled by this
	 * converter.
	 */
	@Override
	public boolean canConvert(Class type) {
		return Quota.class.equals(type);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// An element with neither a name nor a code yields null instead of a quota.
		String name = readStrValue(reader, "XMMC");
		String bh = readStrValue(reader, "DEBH");
		if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bh))
			return null;

		double sl = 0D;
		// A null quota from the controller skips all reading and is returned as null.
		Quota quota = BidProjectHelper.bidprojectCtrl.addQuota();
		if (quota != null) {// 如果为空，说明有错误
			String[] codelist = null;
			if (!StringUtil.isStringEmptyOrNull(bh)) {
				// Only the filtered code is stored on the quota; the specialty in codelist[0] is
				// not used here. For example, "200201-5" is stored as "01-5".
				codelist = getFilterCode(bh);
				if (codelist[1] != null && !"".equals(codelist[1])) {
					quota.setCode(codelist[1]);
				}
			} else {
				quota.setCode("");
			}

			quota.setCalcUnit(readStrValue(reader, "JLDW"));

			String gcsl = readStrValue(reader, "GCSL");
			if (!StringUtil.isStringEmptyOrNull(gcsl)) {
				// A non-numeric GCSL leaves sl at 0. The raw text is still kept as
				// the quantity expression.
				try {
					sl = Double.valueOf(gcsl);
				} catch (NumberFormatException e) {
					sl = 0D;
				}
			}
			quota.setQtyExpr(gcsl);

			quota.setName(name);

			// Sets the "price" property by name through ClassUtil rather than through a typed
			// setter.
			ClassUtil.setValue(quota, "price", readDecValue(reader, "ZHDJ"));
			
			quota.setTotal(readDecValue(reader, "HJ"));
			//读取特征文本(默认读不到)
			setValueSet(quota,reader,sl);
			// With the default false, child elements are not visited and the quota is returned
			// with only the values read above.
			if (needReadDetail()) {
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					readDetail(quota,reader,context);
					reader.moveUp();
				}
				return quota;
			}
		}
		return quota;
	}
	/**
	 * Hook for subclasses: returning true makes unmarshal step into each child element and call
	 * readDetail while the reader is positioned on that child.
	 */
	protected boolean needReadDetail() {
		return false;
	}
	protected void readDetail(Quota quota,HierarchicalStreamReader reader, UnmarshallingContext context){}
	protected Object setValueSet(Quota quota,HierarchicalStreamReader reader,double sl){
		return quota;
	}
	/**
	 * 获取过滤编码
	 * 
	 * @param code
	 * @return String[0] 专业
	 * @return String[1] 过滤后的编码
	 */
	protected String[] getFilterCode(String code) {
		String[] codelist = new String[2];
		// An 8-digit all-numeric code keeps its full text and only gets a guessed specialty, which
		// depends on whether the project is a 17 cost quota.
		if (code.length() == 8) {
			String quotaCode = code.substring(0, 8);
			if (quotaCode.matches("\\d{8}")) {
				String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper.bidprojectCtrl.getProject().is17CostQuota());
				if (!StringUtil.isStringEmptyOrNull(spec))
					codelist[0] = spec;
			}
		}

		// The whole code must match, so a hyphen is required. For example, "GJ0712-3" gives
		// specialty "GJ07" and code "12-3".
		if (code.matches("^(2002|GJ07)\\d{1,2}-\\d+") && codelist[0] == null) {
			String prefix = code.substring(0, 4);
			if ("2002".equals(prefix)) {
				codelist[0] = "XS02";
				code = code.substring(4);
			} else if ("GJ07".equalsIgnoreCase(prefix)) {
				codelist[0] = "GJ07";
				code = code.substring(4);
			}
		}

		// Reached only when no specialty was found yet and the code is longer than 7 characters.
		// If the first seven characters are a key of incorrectSpecMap, the mapped value is tested
		// against each prefix instead of the full code. On a match, the first seven characters are
		// dropped.
		if (code.length() > 7 && codelist[0] == null) {
			int index = 0;
			for (String ss : IMPORT_SPEC_CODES) {
				String pp = this.incorrectSpecMap.get(code.substring(0, 7));
				if (pp == null) {
					pp = code;
				}
				if (pp.startsWith(ss)) {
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
	 * 查找当前定额并应用
	 * 
	 * @param codelist
	 * @param quota
	 */
	protected void applyQuota(String[] codelist, String name, Quota quota) {
		QuotaDataModel qdm = new QuotaDataModel();
		// A null codelist or an empty code leaves qdm as the fresh empty model, which is still
		// applied below.
		if (codelist != null && codelist[1] != null && !"".equals(codelist[1])) {
			if (codelist[0] != null) {// 存在专业

				List<AvailableQuotaSpecialty> quotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
				for (AvailableQuotaSpecialty quotaSpec : quotaSpecs) {
					// Every specialty whose short name matches is tried in turn until a lookup
					// returns a non-null definition.
					if ((quotaSpec.getShortName() != null) && (quotaSpec.getShortName().equals(codelist[0]))) {
						IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

						// 编码以L结尾时去掉后缀再查询
						String qno = codelist[1].toUpperCase();
						// For example, "a1-5l" becomes "A1-5", and the quota's code is overwritten
						// with it. A code without the suffix leaves the quota's code unchanged.
						if (qno.endsWith("L")) {
							qno = qno.substring(0, qno.length() - 1);
							quota.setCode(qno);
						}
						qdm = quotaService.queryQuotaDetail(codelist[0], qno);

						if (qdm != null) {
							break;
						}
					}
				}
			} else {
				// A code with no specialty is applied as a supplementary quota using an otherwise
				// empty model.
				qdm.setName("补充定额");
			}
		}

		// qdm is null only when the last matching specialty's lookup returned null. In that case,
		// nothing is applied to the quota.
		if (qdm != null) {
			quota.setQuotaDef(qdm.getSpec());
			quota.setWorkCode(qdm.getWorkCode());

			IGjService gjService = ServiceFactory.createService(IGjService.class);
			// The flag is switched on only while the content and stone adjustments are generated,
			// and switched off again after a normal return.
			gjService.setUseFirstGJ(true);
			// The second argument is true when the definition has no number.
			QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber() == null);
			// 以防万一这个未进行处理，如果处理过，不作用。
			StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, false);// 细橫?扁石的含量单独进行处理。
			gjService.setUseFirstGJ(false);
		}
	}

	private void iniData() {
		incorrectSpecMap = new HashMap<String, String>();
		// Used by getFilterCode to test the prefix "2012301" for codes that start with "2010301".
		incorrectSpecMap.put("2010301", "2012301");

		// Each entry is "source=target". "不计企管费=" maps to an empty target, because split drops the
		// trailing empty part.
		qflbListMap.put("土建", CollectionUtil.createList(
				new String[] { 
						"不计企管费=", 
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
						"装饰08人工搬运=人工搬运" }));

		// 装饰 shares the 土建 list object, but initQFLBFrom still builds a separate map for each key.
		qflbListMap.put("装饰", qflbListMap.get("土建"));

		qflbListMap.put("安装", CollectionUtil.createList(
				new String[] { 
						"不计企管费=", 
						"人工挖填土=人工挖填土、开挖路面、凿槽、打洞",
						"人工开挖路面=人工挖填土、开挖路面、凿槽、打洞", 
						"人工凿槽、打洞=人工挖填土、开挖路面、凿槽、打洞",
						"其他安装工程一类=其他安装工程一类", 
						"其他安装工程二类=其他安装工程二类",
						"其他安装工程三类=其他安装工程三类" }));

		qflbListMap.put("市政", CollectionUtil.createList(
				new String[] { 
						"不计企管费=", 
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
						"市政维护02道路工程=道路工程", 
						"市政维护03桥梁工程一类=桥涵工程一类",
						"市政维护03桥梁工程二类=桥涵工程二类", 
						"市政维护03桥梁工程三类=桥涵工程三类",
						"市政维护0401顶管排水工程=排水顶管工程", 
						"市政维护0402其他排水工程=排水其他工程",
						"市政维护05路灯工程=路灯工程" }));

		qflbListMap.put("园林", CollectionUtil.createList(
				new String[] { 
						"不计企管费=", 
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
						"建筑其他工程=地面工程", 
						}));

		// Called only after all lists are put, so every specialty gets its map.
		initQFLBFrom(qflbListMap);
	}

	/**
	 * 专业以下分部的对应关系
	 */
	private Map<String, Map<String, String>> qflbMap = new HashMap<String, Map<String, String>>();
	private Map<String, List<String>> qflbListMap = new HashMap<String, List<String>>();

	private void initQFLBFrom(Map<String, List<String>> listMap) {
		Set<Map.Entry<String, List<String>>> entrySet = listMap.entrySet();
		for (Map.Entry<String, List<String>> entry : entrySet) {
			String spec = entry.getKey();
			Map<String, String> map = new HashMap<String, String>();
			this.qflbMap.put(spec, map);
			List<String> list = entry.getValue();
			for (String line : list) {
				String[] parts = line.split("=");
				// An entry with no "=" or more than one "=" maps its first part to an empty
				// string. Duplicate sources in one list keep the later target.
				if (parts.length == 2) {
					map.put(parts[0].trim(), parts[1].trim());
				} else {
					map.put(parts[0].trim(), "");
				}
			}
		}
	}

}
