/*
 * Loads feature templates for each XML standard type from XML files in the system data directory,
 * and builds and maintains per-unit feature sets for a project. The eagerly created singleton
 * reads every file in init, and XML types that resolve to the same path share one GCTZManager.
 * buildDefGCTZ produces a map from unit id to GCTZ, with key 0 holding the common set filled from
 * the project survey. syncUnitProjectGCTZ, reBuildUnitProjectGCTZ and clonePrjGCTZ then refresh,
 * deduplicate and copy that map. synProjectGCTZ merges missing standard items into an existing
 * set.
 */
package com.drametia.mole.bid.gctz;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GCTZtemplate {

	/**
	 * Feature item names looked up in the common set; the person and certificate names also have
	 * shorter fallbacks in setBZRNFHR.
	 */
	public static final String GCSZD = "工程所在地";
	
	public static final String BZRY = "编制人员";

	public static final String BZRYNO = "编制人员资格证书号";
	
	public static final String FHRY = "复核人员";
	
	public static final String FHRYNO = "复核人员资格证书号";
	
	// 默认备案特征文件
	private static final String GCTZ_FILE = "备案特征.xml";

	/** 单例 */
	private static GCTZtemplate instance = new GCTZtemplate();

	/** 特征信息 */
	private Map<String, GCTZManager> tzManagerCache;

	public static GCTZtemplate getInstance() {
		return instance;
	}

	/**
	 * The cache must exist before init fills it, and because the instance is created statically,
	 * every feature file is read when the class loads.
	 */
	private GCTZtemplate() {
		tzManagerCache = new HashMap<String, GCTZManager>();
		init();
	}

	/**
	 * readFeature is keyed by file path, so a file named by several XML types is parsed once and
	 * the same manager object is cached under each type's name.
	 */
	protected void init() {
		XML_TYPE[] values = XML_TYPE.values();
		Map<String, GCTZManager> readFeature = new HashMap<String, GCTZManager>();
		for (XML_TYPE xml_TYPE : values) {
			String zbFeatureName = xml_TYPE.getZbFeatureName();
			if (StringUtil.isStringEmptyOrNull(zbFeatureName)) {
				zbFeatureName = GCTZ_FILE;
			}

			String zbFeaturePath = new File(SystemPathInfo.getSystemDataFilePath(), zbFeatureName).getPath();
			GCTZManager gctzMgr = null;
			if (readFeature.containsKey(zbFeaturePath)) {
				gctzMgr = readFeature.get(zbFeaturePath);
			} else {
				// Relies on enum declaration order: XML2017_v1_2 and every constant declared after
				// it use the TZXM2018 mapping.
				if (xml_TYPE.ordinal() >= XML_TYPE.XML2017_v1_2.ordinal()) {
					gctzMgr = readFileEx(zbFeaturePath);
				} else {
					gctzMgr = readFile(zbFeaturePath);
				}
				readFeature.put(zbFeaturePath, gctzMgr);
			}

			tzManagerCache.put(xml_TYPE.getName(), gctzMgr);
		}
	}

	private GCTZManager readFile(String filePath) {
		// A missing file yields an empty manager instead of failing, so every XML type still gets
		// a cache entry.
		if (!new File(filePath).exists()) {
			return new GCTZManager();
		}
		ConfigAssistant ca = buildGCTZConfigAssitant();
		return (GCTZManager) ca.readConfig(filePath);
	}

	private GCTZManager readFileEx(String filePath) {
		if (!new File(filePath).exists()) {
			return new GCTZManager();
		}
		ConfigAssistant ca = buildGCTZConfigAssitant();
		// Maps "TZXM" elements onto TZXM2018 and its optionItems field onto "options", then omits
		// tzsy and options from binding.
		ca.alias(TZXM2018.class, "TZXM").aliasField(TZXM2018.class, "optionItems", "options");
		ca.omitField(TZXM2018.class, "tzsy").omitField(TZXM2018.class, "options");
		return (GCTZManager) ca.readConfig(filePath);
	}

	protected ConfigAssistant buildGCTZConfigAssitant() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(new Class[] { GCTZManager.class, OptionItem.class });
		// OptionItem gets both its automatic alias and "option", so either element name is read.
		ca.autoAlias(GCTZManager.class).autoAlias(GCTZ.class).autoAlias(TZXM.class).autoAlias(TZXM2018.class).autoAlias(OptionItem.class).alias(OptionItem.class, "option");
		return ca;
	}

	/**
	 * 工程项目特征管理器
	 *
	 * @return
	 */
	public GCTZManager getTzManager(XML_TYPE xmlType) {
		return tzManagerCache.get(xmlType.getName());
	}

	/**
	 * 设置工程特征默认值
	 *
	 * @param survey
	 * @param commonGCTZ
	 */
	private void generateDefaultValue(Survey survey, GCTZ commonGCTZ) {
		// 工程所在地
		setAreaTZXM(survey, commonGCTZ);
		// 编制人、复核人
		setBZRNFHR(survey, commonGCTZ);

	}

	/**
	 * 设置编制人和复核人
	 *
	 * @param survey
	 * @param commonGCTZ
	 */
	protected void setBZRNFHR(Survey survey, GCTZ commonGCTZ) {
		// 编制人
		TZXM bzrTZXM = commonGCTZ.getTZXMByName(BZRY);
		// When the full name is absent, the shorter name is tried; either way the value comes from
		// the survey field with the short name.
		bzrTZXM = bzrTZXM == null ? commonGCTZ.getTZXMByName("编制人") : bzrTZXM;
		// 复核人
		TZXM fhrTZXM = commonGCTZ.getTZXMByName(FHRY);
		fhrTZXM = fhrTZXM == null ? commonGCTZ.getTZXMByName("复核人") : fhrTZXM;

		TZXM bzrNOTZXM = commonGCTZ.getTZXMByName(BZRYNO);
		bzrNOTZXM = bzrNOTZXM == null ? commonGCTZ.getTZXMByName("编制人证书号") : bzrNOTZXM;

		TZXM fhrNOTZXM = commonGCTZ.getTZXMByName(FHRYNO);
		fhrNOTZXM = fhrNOTZXM == null ? commonGCTZ.getTZXMByName("复核人证书号") : fhrNOTZXM;

		if (bzrTZXM != null) {
			bzrTZXM.setTznr(SurveyUtil.getSurveyItemValue(survey, "编制人"));
		}
		if (fhrTZXM != null) {
			fhrTZXM.setTznr(SurveyUtil.getSurveyItemValue(survey, "复核人"));
		}
		if (bzrNOTZXM != null) {
			bzrNOTZXM.setTznr(SurveyUtil.getSurveyItemValue(survey, "编制人证书号"));
		}
		if (fhrNOTZXM != null) {
			fhrNOTZXM.setTznr(SurveyUtil.getSurveyItemValue(survey, "复核人证书号"));
		}
	}

	/**
	 * 设置所在省市和区县
	 *
	 * @param survey
	 * @param commonGCTZ
	 */
	protected void setAreaTZXM(Survey survey, GCTZ commonGCTZ) {
		TZXM tzxm = commonGCTZ.getTZXMByName(GCSZD);
		if (tzxm == null) {
			return;
		}
		String city = StringUtil.getStringWhetherNull(SurveyUtil.getSurveyItemValue(survey, "地市"));
		String country = StringUtil.getStringWhetherNull(SurveyUtil.getSurveyItemValue(survey, "区县"));

		// An option is chosen only when it contains both the city and the county; the second test
		// resets matcher, so a city match alone never counts. For example, city "X" and county "Y"
		// match option "X.Y", and the dots are stripped to store "XY". The first match wins.
		boolean matchCity = !StringUtil.isStringEmptyOrNull(city);
		boolean matchCountry = !StringUtil.isStringEmptyOrNull(country);
		List<String> options = tzxm.getOptions();
		if (CollectionUtil.isEmpty(options)) {
			return;
		}
		for (String option : options) {
			boolean matcher = false;
			if (matchCity && option.contains(city)) {
				matcher = true;
			}
			if (matcher && matchCountry && option.contains(country)) {
				matcher = true;
			} else {
				matcher = false;
			}
			if (matcher) {
				tzxm.setTznr(option.replaceAll("\\.", ""));
				break;
			}
		}
	}

	/**
	 * 获取标段单元工程特征
	 * 
	 * @param project
	 * @return
	 */
	public Map<Long, GCTZ> buildDefGCTZ(Project project) {
		// The map always contains key 0 with the common set cloned for type "", even when the
		// project has no units.
		Map<Long, GCTZ> gctzMaps = new HashMap<Long, GCTZ>();

		// Templates always come from the XML2017_v1_1 manager, while categories are computed with
		// the project's own XML type.
		GCTZManager gctzMgr = this.getTzManager(XML_TYPE.XML2017_v1_1);
		GCTZ commonGCTZ = gctzMgr.getCloneGCTZbyType("");
		generateDefaultValue(project.getSurvey(), commonGCTZ);
		gctzMaps.put(0L, commonGCTZ);

		List<UnitProject> items = project.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(items)) {
			return gctzMaps;
		}
		Map<String, GCTZ> tzMap = new HashMap<String, GCTZ>();
		for (UnitProject unitProject : items) {
			String zylb = getSZUnitType(unitProject, getXMLType(project));// 获取专业类别
			String unitProjectType = unitProject.getUnitProjectType();

			// Units of the same mapped category share one GCTZ instance, so editing it affects all
			// of them.
			if (tzMap.containsKey(zylb)) {
				gctzMaps.put(unitProject.getId(), tzMap.get(zylb));
				continue;
			}

			// The template is picked by the unit's own type, but sharing is keyed by the mapped
			// category zylb.
			GCTZ gctz = gctzMgr.getCloneGCTZbyType(unitProjectType);
			if (gctz != null) {
				gctzMaps.put(unitProject.getId(), gctz);

				// The building area item receives the summed area of every unit in this category,
				// as both content and expression.
				TZXM jjmjTZXM = gctz.getTZXMByPrefixName("建筑面积");
				if (jjmjTZXM != null) {
					String jjmj = getJJMJ(project, items, zylb);
					jjmjTZXM.setTznr(jjmj);
					jjmjTZXM.setExpr(jjmj);
				}
			}

			// A null result is cached too, so later units of that category are skipped rather than
			// mapped.
			tzMap.put(zylb, gctz);
		}

		return gctzMaps;
	}

	/**
	 * Sums the numeric "建筑面积" survey values of units whose mapped category equals unitType and
	 * skips non-numeric values. For example, values 120.5, 80 and "n/a" give 200.5. The sum is
	 * passed to roundFloatTo with 2 and then formatted.
	 */
	private String getJJMJ(Project project, List<UnitProject> units, String unitType) {
		if (CollectionUtil.isEmpty(units)) {
			return "";
		}
		double jjmj = 0;
		for (UnitProject unitProject : units) {
			String zylb = getSZUnitType(unitProject, getXMLType(project));// 获取专业类别
			if (!StringUtil.sameStr(unitType, zylb)) {
				continue;
			}

			String curJJMJ = SurveyUtil.getSurveyItemValue(unitProject.getSurvey(), "建筑面积");
			if (!NumberUtil.isDouble(curJJMJ)) {
				continue;
			}

			jjmj += Double.valueOf(curJJMJ);
		}

		return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(jjmj, 2));
	}

	// 获取项目对应的XML标准类型
	private XML_TYPE getXMLType(Project project) {
		// Projects on the 2017 cost quota use XML2017, and all others use XML2016_v1_1.
		if (CostQuotaUtil.is17CostQuota(project)) {
			return XML_TYPE.XML2017;
		}
		return XML_TYPE.XML2016_v1_1;
	}

	// 获取单元工程专业类别
	public String getSZUnitType(UnitProject unit, XML_TYPE xmlType) {
		// Translates the unit's "单位工程类别" condition through the rule options of the given XML type,
		// looking up the "P2G_ZYLB" entry.
		ConvertConfig convertConfig = new ConvertConfig();
		convertConfig.setXmlType(xmlType);
		return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(convertConfig), // 规则方案
				"P2G_ZYLB", // ID标识
				unit.getCondSet().getCondValue("单位工程类别")); // 单位工程规则值
	}

	/**
	 * 获取单元工程特征（标准工程特征库）的表类型
	 *
	 * @param unit
	 * @return
	 */
	public GCTZ getUnitGCTZ(Project project, UnitProject unit, Map<Long, GCTZ> exitGctzMaps, ConvertConfig config) {
		String zylb = unit.getUnitProjectType();
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		GCTZManager sysTZMgr = getTzManager(XML_TYPE.XML2017_v1_1);
		// With zero or one unit no sharing is possible, so a fresh clone for the unit's type is
		// returned.
		if (CollectionUtil.isEmpty(units) || units.size() == 1) {
			return sysTZMgr.getCloneGCTZbyType(zylb);
		}

		String unitExptZYLB = getSZUnitType(unit, config.getXmlType());
		for (UnitProject curUnit : units) {
			// Units are compared by identity, so only this exact object is skipped.
			if (curUnit == unit) {
				continue;
			}

			String curUnitExptZYLB = getSZUnitType(curUnit, config.getXmlType());
			if (StringUtil.sameStr(curUnitExptZYLB, unitExptZYLB)) {
				long curid = curUnit.getId();
				// Returns null when another unit of the same mapped category already has a key in
				// the map, even if its value is null.
				if (exitGctzMaps.containsKey(curid)) {
					return null;
				}
			}
		}

		return sysTZMgr.getCloneGCTZbyType(zylb);
	}

	/**
	 * 同步单位工程特征信息
	 *
	 * @param project
	 * @param items
	 * @param projectGctzMaps
	 * @param config
	 */
	public void syncUnitProjectGCTZ(Project project, List<UnitProject> items, Map<Long, GCTZ> projectGctzMaps, ConvertConfig config) {
		// Units are handled in list order, and each result is stored before the next lookup, so an
		// earlier unit's entry can make a later same-category unit get null.
		for (UnitProject unitProject : items) {
			if (!isUnitProjectChangeType(unitProject, projectGctzMaps)) {
				continue;
			}

			projectGctzMaps.put(unitProject.getId(), getUnitGCTZ(project, unitProject, projectGctzMaps, config));
		}
	}

	/**
	 * 去掉相同的工程特征信息
	 *
	 * @param project
	 * @param units
	 * @param projectGctzMaps
	 */
	public void reBuildUnitProjectGCTZ(Project project, List<UnitProject> units, Map<Long, GCTZ> projectGctzMaps) {
		// Units are visited in list order; the first GCTZ seen for each fee project type is kept,
		// and later units with that type are pointed at it.
		Set<Long> idSet = projectGctzMaps.keySet();
		if (CollectionUtil.isEmpty(idSet)) {
			return;
		}

		Map<String, GCTZ> readGCTZMap = new HashMap<String, GCTZ>();
		for (UnitProject unit : units) {
			long id = unit.getId();
			GCTZ gctz = projectGctzMaps.get(id);
			if (gctz == null) {
				continue;
			}
			String zylb = gctz.getFeeProjectType();
			if (readGCTZMap.containsKey(zylb)) {
				projectGctzMaps.put(id, readGCTZMap.get(zylb));
				continue;
			}

			readGCTZMap.put(zylb, gctz);
		}
	}

	/**
	 * 克隆项目特征信息
	 *
	 * @param srcGctzMaps
	 * @return
	 */
	public Map<Long, GCTZ> clonePrjGCTZ(Map<Long, GCTZ> srcGctzMaps) {
		// Null or empty input gives a new empty map.
		if (srcGctzMaps == null || srcGctzMaps.isEmpty()) {
			return new HashMap<Long, GCTZ>();
		}

		Map<Long, GCTZ> monk = new HashMap<Long, GCTZ>();
		// Keyed by the source GCTZ, so entries that share an instance also share one clone;
		// matching relies on GCTZ equals and hashCode.
		Map<GCTZ, GCTZ> readGCTZMap = new HashMap<GCTZ, GCTZ>();
		for (Map.Entry<Long, GCTZ> entry : srcGctzMaps.entrySet()) {
			try {
				GCTZ curGCTZ = entry.getValue();
				if (curGCTZ == null) {
					monk.put(entry.getKey(), null);
					continue;
				}
				if (readGCTZMap.containsKey(curGCTZ)) {
					monk.put(entry.getKey(), readGCTZMap.get(curGCTZ));
					continue;
				}

				GCTZ curCloneGCTZ = (GCTZ) curGCTZ.clone();
				monk.put(entry.getKey(), curCloneGCTZ);
				readGCTZMap.put(curGCTZ, curCloneGCTZ);
			} catch (CloneNotSupportedException e) {
				// If cloning fails, the entry is left out of the result.
				e.printStackTrace();
			}
		}

		return monk;
	}

	/**
	 * 单位工程专业类别是否发生变化
	 *
	 * @param unitProject
	 * @param projectGctzMaps
	 * @return
	 */
	private boolean isUnitProjectChangeType(UnitProject unitProject, Map<Long, GCTZ> projectGctzMaps) {
		// A unit with no stored set counts as changed.
		GCTZ prjGCTZ = projectGctzMaps.get(unitProject.getId());
		if (prjGCTZ == null) {
			return true;
		}

		String unitProjectType = unitProject.getUnitProjectType();
		String curPrjType = prjGCTZ.getFeeProjectType();

		// The set counts as changed when its fee project type does not contain the unit's type as
		// a substring; a null stored type counts as unchanged.
		if (curPrjType != null && !curPrjType.contains(unitProjectType)) {
			return true;
		}

		return false;
	}

	/**
	 * 同步标准工程特征项
	 *
	 * @param curGCTZ
	 * @param standarGCTZ
	 */
	public static GCTZ synProjectGCTZ(GCTZ curGCTZ, GCTZ standarGCTZ) {
		// Each standard item whose name is not in the current set is cloned and inserted at its
		// index in the standard list. For example, standard [A,B,C] and current [A,C] insert B at
		// 1, giving [A,B,C]. The current set is modified in place and returned.
		List<TZXM> tzxms = standarGCTZ.getTzxms();
		boolean find = false;
		int index = 0;
		for (TZXM tzxm : tzxms) {
			for (TZXM pTzxm : curGCTZ.getTzxms()) {
				if (pTzxm.getTzmc().equals(tzxm.getTzmc())) {
					find = true;
					break;
				}
			}
			if (!find) {
				try {
					TZXM cTZXM = tzxm.clone();
					// 按顺序放入
					curGCTZ.getTzxms().add(index, cTZXM);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			index++;
			// find is cleared so the next standard item is tested from scratch.
			find = false;
		}
		return curGCTZ;
	}
}
