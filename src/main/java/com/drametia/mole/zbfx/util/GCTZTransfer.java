/*
 * Turns project feature entries (GCTZ objects holding TZXM name/content items) into JSON summary
 * rows. loadGCTZ first merges 分部 features into matching or new rows of the array, then appends one
 * "GC" row. That row is built from project-level, 单项 and 单位 features plus two survey values.
 * Unit-level items are folded by name through three static tables: the first value wins, values
 * are summed, or the larger value is kept. Feature lists are rendered as text with the three
 * separator constants, and collectTZXMs parses such text back, merges it and renders it again.
 */
package com.drametia.mole.zbfx.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZSecondProjectType;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 工程特征转换
 * 
 */
public class GCTZTransfer {
	/**
	 * GCTZ_SPLIT ends each name entry in rendered text, TZXM_SPLIT sits between a name and its
	 * contents, and TZNR_SPLIT joins several contents of one name, e.g. "A：1，3；B：2".
	 */
	public static final String GCTZ_SPLIT = "；"; 
	public static final String TZXM_SPLIT = "："; 
	public static final String TZNR_SPLIT = "，"; 
	
	/** 统计第一条特征 */
	private static Map<String, String> unitFstMap = new HashMap<>();
	
	/** 统计累加的特征 */            
	private static Map<String, String> unitAddMap = new HashMap<>();
	
	/** 取大值的特征 */
	private static Map<String, String> unitMaxMap = new HashMap<>();
	
	static {
		unitFstMap.put("标准层层高(m)", "BZCCG");
		unitFstMap.put("地下层数", "DXSCS");
		
		unitMaxMap.put("地上(或裙楼上部)层数", "DSCS");
		unitMaxMap.put("裙楼层数", "DSCS");
		
		unitAddMap.put("地上(或裙楼上部)建筑面积(m2)", "DSJZMJ");
		unitAddMap.put("裙楼建筑面积(m2)", "QLJZMJ");
		unitAddMap.put("地下建筑面积(m2)", "DXSJZMJ");
	}
	
	/**
	 * 加载工程特征
	 * 
	 * @param project
	 * @param jsonArray
	 * @param sumList
	 */
	public static void loadGCTZ(Project project, JSONArray jsonArray, List<Summary> sumList) {
		// An empty or null array returns at once, so no GC row is added.
		if(CollectionUtil.isEmpty(jsonArray)){
			return ;
		}
		
		// Without any feature on the project, neither 分部 rows nor the GC row are produced.
		List<GCTZ> tzs = YJBAHelper.collectAllTZS(project);
		if(CollectionUtil.isEmpty(tzs)){
			return ;
		}
		// 分部 rows are merged or appended first; the GC row is appended after them.
		loadFBGCTZ(project, jsonArray, sumList);
		
		loadPrjGCTZ(project, jsonArray);
	}

	public static void loadPrjGCTZ(Project project, JSONArray jsonArray) {
		// dealTZ takes the first 工程-typed entry out of this list and splits its items into the
		// three buckets below.
		List<GCTZ> allTzs = YJBAHelper.collectAllTZS(project);
	
		GCTZ commonSubTz = new GCTZ("单项工程");
		GCTZ commonUnitTz = new GCTZ("单位工程");
		GCTZ projectTz = new GCTZ("工程");
		dealTZ(commonSubTz, commonUnitTz, projectTz, allTzs);
		
		List<GCTZ> prjgctzs = new ArrayList<>();
		// Both go through loadSubGCTZ, where a later item overwrites an earlier one of the same
		// name, so commonSubTz values win over projectTz values.
		prjgctzs.add(projectTz);
		prjgctzs.add(commonSubTz);
		List<GCTZ> unitgctzs = YJBAHelper.getGCTZByType("单位工程", project);
		// The common unit bucket comes last among unit features, so it can only add to sums and
		// maxima or fill first-value keys no unit set.
		unitgctzs.add(commonUnitTz);
		
		JSONObject json = new JSONObject();
		jsonArray.add(json);
		json.put("code", "GC");
		json.put("name", "工程");
		// Seeding the summed keys with "0" keeps them present even when no unit reports an area.
		json.put("DSJZMJ", "0");
		json.put("DXSJZMJ", "0");
		if (!CollectionUtil.isEmpty(prjgctzs)) {
			loadSubGCTZ(prjgctzs, json);
		}

		if (!CollectionUtil.isEmpty(unitgctzs)) {
			loadUnitGCTZ2(unitgctzs, json);
		}
		Survey survey = project.getSurvey();
		SurveyItem prjName = survey.getItemByName("工程名称");
		SurveyItem bzdw = survey.getItemByName("编制单位");
		
		// BZDW and GCMC are read from the survey items named 编制单位 and 工程名称.
		json.put("BZDW", bzdw.getValue());
		json.put("GCMC", prjName.getValue());
	}

	/**
	 * Only the first entry whose fee project type is 工程 is handled: it is removed from allTzs, and
	 * a clone's items go to commonSubTz (SUBPROJECT), commonUnitTz (COMMON_UNIT) or projectTz
	 * (anything else). The loop ends after that entry; if cloning fails the method returns with
	 * the buckets untouched.
	 */
	private static void dealTZ(GCTZ commonSubTz, GCTZ commonUnitTz, GCTZ projectTz, List<GCTZ> allTzs) {
		Iterator<GCTZ> iterator = allTzs.iterator();
		while (iterator.hasNext()) {
			GCTZ gctz = iterator.next();
			if (!StringUtil.sameStr("工程", gctz.getFeeProjectType())) {
				continue;
			}
			iterator.remove();
			GCTZ clone = null;
			try {
				clone = (GCTZ)gctz.clone();
			} catch (CloneNotSupportedException e) {
				return ;
			}
			List<TZXM> tzxms = clone.getTzxms();
			if(CollectionUtil.isEmpty(tzxms)){
				break;
			}
			for (TZXM tzxm : tzxms) {
				GCTZSecondProjectType secType = tzxm.getSecType();
				if(GCTZSecondProjectType.SUBPROJECT == secType){
					commonSubTz.getTzxms().add(tzxm);
				}
				else if(GCTZSecondProjectType.COMMON_UNIT == secType){
					commonUnitTz.getTzxms().add(tzxm);
				}
				else{
					projectTz.getTzxms().add(tzxm);
				}
			}
			break;
		}
	}

	/**
	 * 加载单位工程工程特征
	 * 
	 * @param unitgctzs
	 * @param json
	 */
	public static void loadUnitGCTZ2(List<GCTZ> unitgctzs, JSONObject json) {
		// Each item is tried against the first-value table, then the sum table, then the max
		// table. The three tables share no names, so an item updates at most one key.
		for (GCTZ gctz : unitgctzs) {
			List<TZXM> tzxms = gctz.getTzxms();
			if (CollectionUtil.isEmpty(tzxms)) {
				continue;
			}
			for (TZXM tzxm : tzxms) {
				boolean equals = false;
				String tzmc = tzxm.getTzmc();
				
				//首次出现后不覆盖
				equals = analyzeFst(json, tzxm, tzmc);
				if(equals){
					continue;
				}
				
				//累加
				analyzeAdd(json, tzxm, tzmc);
				if(equals){
					continue;
				}
				
				//取大值
				equals = analyzeMax(json, tzxm, tzmc);
			}
		}
	}

	/**
	 * Returns true when tzmc is in the max table. A non-numeric current or new value counts as 0,
	 * e.g. DSCS "12" and an item 裙楼层数 "5" leave 12.0 stored as a Double.
	 */
	protected static boolean analyzeMax(JSONObject json, TZXM tzxm, String tzmc) {
		boolean equals = false;
		Iterator<String> maxIt = unitMaxMap.keySet().iterator();
		while(maxIt.hasNext()){
			String findMc = maxIt.next();
			if (!StringUtil.sameStr(tzmc, findMc))
				continue;

			String setAttr = unitMaxMap.get(findMc);
			String initValue = NumberUtil.isDouble(json.getString(setAttr)) ? json.getString(setAttr) : "0";
			String conValue = NumberUtil.isDouble(tzxm.getTznr()) ? tzxm.getTznr() : "0";

			json.put(setAttr, maxStrNum(initValue, conValue));
			equals = true;
			break;
		}
		return equals;
	}
	
	/**
	 * Each value is scaled to its own count of decimal digits, and the larger is returned as a
	 * double.
	 */
	private static Object maxStrNum(String initValue, String conValue) {
		int initDec = getDec(initValue);
		int conDec = getDec(conValue);
		
		BigDecimal init = new BigDecimal(initValue).setScale(initDec, BigDecimal.ROUND_HALF_UP);
		BigDecimal con = new BigDecimal(conValue).setScale(conDec, BigDecimal.ROUND_HALF_UP);
		return Math.max(init.doubleValue(), con.doubleValue());
	}

	/**
	 * Returns true when tzmc is in the sum table, with non-numeric values counted as 0, e.g.
	 * DSJZMJ "1200.5" plus "300.25" stores the string "1500.75".
	 */
	protected static boolean analyzeAdd(JSONObject json, TZXM tzxm, String tzmc) {
		boolean equals = false;
		Iterator<String> addIt = unitAddMap.keySet().iterator();
		while(addIt.hasNext()){
			String findMc = addIt.next();
			if (!StringUtil.sameStr(tzmc, findMc))
				continue;

			String setAttr = unitAddMap.get(findMc);
			String initValue = NumberUtil.isDouble(json.getString(setAttr)) ? json.getString(setAttr) : "0";
			String addValue = NumberUtil.isDouble(tzxm.getTznr()) ? tzxm.getTznr() : "0";

			json.put(setAttr, addStrNum(initValue, addValue));
			equals = true;
			break;
		}
		return equals;
	}

	/**
	 * Writes only when the key is absent, so the first unit that reports the name wins. It returns
	 * true on a name match even when nothing was written, which stops further tables for that
	 * item.
	 */
	protected static boolean analyzeFst(JSONObject json, TZXM tzxm, String tzmc) {
		boolean equals = false;
		Iterator<String> strIt = unitFstMap.keySet().iterator();
		while(strIt.hasNext()){
			String findMc = strIt.next();
			if (!StringUtil.sameStr(tzmc, findMc))
				continue;

			String setAttr = unitFstMap.get(findMc);
			if (!json.containsKey(setAttr)) {
				json.put(setAttr, tzxm.getTznr());
			}
			equals = true;
			break;
		}
		return equals;
	}

	/**
	 * The sum keeps the larger decimal count of the two inputs, e.g. "10" + "2.5" gives "12.5".
	 */
	private static Object addStrNum(String initValue, String addValue) {
		int initDec = getDec(initValue);
		int addDec = getDec(addValue);
		
		BigDecimal val1 = new BigDecimal(initValue);
		BigDecimal val2 = new BigDecimal(addValue);
		return val1.add(val2).setScale(Math.max(initDec, addDec), BigDecimal.ROUND_HALF_UP).toString();
	}

	/**
	 * Counts the characters after the first dot, e.g. "3.140" gives 3; null, empty or dot-free
	 * input gives 0.
	 */
	private static int getDec(String str) {
		if(StringUtil.isStringEmptyOrNull(str)){
			return 0;
		}
		int index = str.indexOf(".");
		if(index == -1){
			return 0;
		}
		return str.length() - index - 1;
	}

	/**
	 * 加载单位工程工程特征
	 * 
	 * @param unitgctzs
	 * @param json
	 */
	public static void loadUnitGCTZ(List<GCTZ> unitgctzs, JSONObject json) {
		// Fixed-name variant of the unit fold: BZCCG, DSCS, QLCS and DXSCS keep the first value,
		// while DSJZMJ and DXSJZMJ are summed. DSJZMJ and DXSJZMJ must already hold numeric
		// strings, as the GC row seeds them, or the BigDecimal constructor fails.
		for (GCTZ gctz : unitgctzs) {
			List<TZXM> tzxms = gctz.getTzxms();
			if (CollectionUtil.isEmpty(tzxms)) {
				continue;
			}
			for (TZXM tzxm : tzxms) {
				if ("标准层层高(m)".equalsIgnoreCase(tzxm.getTzmc())) {
					if (json.getString("BZCCG") == null) {
						json.put("BZCCG", tzxm.getTznr() == null ? "" : tzxm.getTznr());
					}
				} else if ("地上(或裙楼上部)建筑面积(m2)".equalsIgnoreCase(tzxm.getTzmc())
						|| "裙楼建筑面积(m2)".equalsIgnoreCase(tzxm.getTzmc())) {
					
					String tznr = NumberUtil.isDouble(tzxm.getTznr()) ? tzxm.getTznr() : "0";
					
					BigDecimal dsjzmj = new BigDecimal(json.getString("DSJZMJ")).add(new BigDecimal(tznr));
					// The scale here is the larger string length, not the decimal count, e.g. "0"
					// + "120.5" uses scale 5; the result is stored as a double.
					json.put("DSJZMJ", dsjzmj.setScale(Math.max(tznr.length(), json.getString("DSJZMJ").length()), BigDecimal.ROUND_HALF_UP).doubleValue());
				} else if ("地上(或裙楼上部)层数".equalsIgnoreCase(tzxm.getTzmc())) {
					if (json.getString("DSCS") == null) {
						json.put("DSCS", tzxm.getTznr());
					}
				} else if ("裙楼层数".equalsIgnoreCase(tzxm.getTzmc())) {
					if (json.getString("QLCS") == null) {
						json.put("QLCS", tzxm.getTznr());
					}
				} else if ("地下建筑面积(m2)".equalsIgnoreCase(tzxm.getTzmc())) {
					String tznr = NumberUtil.isDouble(tzxm.getTznr()) ? tzxm.getTznr() : "0";
					BigDecimal dsjzmj = new BigDecimal(json.getString("DXSJZMJ")).add(new BigDecimal(tznr));
					json.put("DXSJZMJ", dsjzmj.setScale(Math.max(tznr.length(), json.getString("DXSJZMJ").length()), BigDecimal.ROUND_HALF_UP).doubleValue());
				} else if ("地下层数".equalsIgnoreCase(tzxm.getTzmc())) {
					if (json.getString("DXSCS") == null) {
						json.put("DXSCS", tzxm.getTznr());
					}
				}
			}
		}
	}

	/**
	 * 加载单项工程工程特征
	 * 
	 * @param subgctzs
	 * @param json
	 */
	public static void loadSubGCTZ(List<GCTZ> subgctzs, JSONObject json) {
		// Each matched name overwrites the key, so the last item of that name across the list
		// wins.
		for (GCTZ gctz : subgctzs) {
			List<TZXM> tzxms = gctz.getTzxms();
			if (CollectionUtil.isEmpty(tzxms)) {
				continue;
			}
			for (TZXM tzxm : tzxms) {
				if ("建筑面积(m2)".equalsIgnoreCase(tzxm.getTzmc())) {
					json.put("JZMJ", tzxm.getTznr());
				} else if ("檐高(m)".equalsIgnoreCase(tzxm.getTzmc())) {
					json.put("YG", tzxm.getTznr());
				} else if ("结构类型".equalsIgnoreCase(tzxm.getTzmc())) {
					json.put("JGLB", tzxm.getTznr());
				} else if ("备注".equalsIgnoreCase(tzxm.getTzmc())) {
					json.put("BZ", tzxm.getTznr());
				}
			}
		}
	}

	/**
	 * 分部工程特征
	 * 
	 * @param project
	 * @param jsonArray
	 * @param sumList
	 */
	public static void loadFBGCTZ(Project project, JSONArray jsonArray, List<Summary> sumList) {
		// Each named 分部 feature with items is attached to the first row whose comma-separated
		// zbmbmc has an entry the feature name ends with, else to a new row. Items of all features
		// landing on one row are pooled and rendered into that row's GCTZ.
		String type = "分部";
		List<GCTZ> fbgctzs = YJBAHelper.getGCTZByType(type, project);
		if (CollectionUtil.isEmpty(fbgctzs)) {
			return ;
		}
		
		Map<JSONObject, List<TZXM>> fxtzMap = new HashMap<>();
		for (GCTZ gctz : fbgctzs) {
			List<TZXM> tzxms = gctz.getTzxms();
			if (CollectionUtil.isEmpty(tzxms)) {
				continue;
			}
			String gctzName = gctz.getName();
			if(gctzName == null){
				continue;
			}
			
			JSONObject json = null;
			for (Object obj : jsonArray) {
				if(!(obj instanceof JSONObject)){
					continue;
				}
				JSONObject jsonObj = (JSONObject) obj;
				String zbmbmc = jsonObj.getString("zbmbmc");
				// Rows without zbmbmc are skipped, as are rows with an empty one unless named
				// "FBGC". Such an FBGC row splits to one empty entry, and every name ends with "",
				// so it catches any feature that earlier rows did not match.
				if(zbmbmc == null || (!StringUtil.sameStr("FBGC",jsonObj.getString("name")) && StringUtil.isStringEmptyOrNull(zbmbmc))){
					continue;
				}
				String[] zbmbmcs = zbmbmc.split(",");
				boolean equals = false;
				for (String zbmbmcItem : zbmbmcs) {
					if(gctzName.endsWith(zbmbmcItem)){
						json = jsonObj;
						equals = true;
						break;
					}
				}
				if(equals){
					break;
				}
			}

			if (json == null) {
				json = new JSONObject();
				// Text after the last dot, or the whole name when there is no dot, becomes the new
				// row's zbmbmc.
				String zbmbmc = gctzName.substring(gctzName.lastIndexOf(".") + 1, gctzName.length());
				String jsonName = SummaryUtil.getNameByZBMBMC(sumList, zbmbmc);
				// The display name falls back to zbmbmc when sumList has no entry for it.
				json.put("name", jsonName == null ? zbmbmc : (jsonName));
				json.put("zbmbmc", zbmbmc);
				
				jsonArray.add(json);
			}
			
			List<TZXM> cacheTzxms = null;
			if (!fxtzMap.containsKey(json)) {
				cacheTzxms = new ArrayList<TZXM>();
				fxtzMap.put(json, cacheTzxms);
			} else {
				cacheTzxms = fxtzMap.get(json);
			}
			cacheTzxms.addAll(tzxms);
		}
		
		Set<Map.Entry<JSONObject, List<TZXM>>> fxtzMapEntrySet = fxtzMap.entrySet();
		for (Map.Entry<JSONObject, List<TZXM>> fxtzEntry : fxtzMapEntrySet) {
			JSONObject jsonObject = fxtzEntry.getKey();
			List<TZXM> tzxms = fxtzEntry.getValue();
			// Pooled items from several features are grouped by name and de-duplicated during
			// rendering.
			String tzxms2Str = getTZXMS2Str(tzxms);
			jsonObject.put("GCTZ", tzxms2Str);
		}
	}

	/**
	 * Parses each string, keeps the first copy of each name-content pair in order of appearance,
	 * and renders them again, e.g. "A：1；B：2" and "A：3" give "A：1，3；B：2".
	 */
	public static String collectTZXMs(String... tzxmStrs) {
		List<TZXM> tzxms = new ArrayList<TZXM>();
		
		Map<String, TZXM> tzxmMap = new LinkedHashMap<>();
		for (String tzxmStr : tzxmStrs) {
			tzxmMap.putAll(getTZXMStr2Map(tzxmStr));
		}
		
		for (String key : tzxmMap.keySet()) {
			tzxms.add(tzxmMap.get(key));
		}
		return getTZXMS2Str(tzxms);
	}
	
	/**
	 * Groups items by name in first-seen order, with a null name taken as "". It drops repeated
	 * contents within a name and renders each group as name, separator and joined contents. Null
	 * or empty input gives "".
	 */
	private static String getTZXMS2Str(List<TZXM> tzxms) {
		StringBuilder sb = new StringBuilder();
		if(CollectionUtil.isEmpty(tzxms)){
			return sb.toString();
		}
		
		Map<String, List<TZXM>> exptTZXMMap = new LinkedHashMap<>();
		for (TZXM tzxm : tzxms) {
			String tzmc = tzxm.getTzmc();
			tzmc = tzmc == null ? "" : tzmc;
			List<TZXM> mtzxms = null;
			if(!exptTZXMMap.containsKey(tzmc)){
				mtzxms = new ArrayList<TZXM>();
				exptTZXMMap.put(tzmc, mtzxms);
			}
			else{
				mtzxms = exptTZXMMap.get(tzmc);
			}
			
			//去重
			boolean find = false;
			for (TZXM subTZXM : mtzxms) {
				if(StringUtil.sameStr(subTZXM.getTznr(), tzxm.getTznr())){
					find = true;
					break;
				}
			}
			if(!find){
				mtzxms.add(tzxm);
			}
		}
		
		Set<Map.Entry<String, List<TZXM>>> entrySet = exptTZXMMap.entrySet();
		for (Map.Entry<String, List<TZXM>> txxmEntry : entrySet) {
			String tzmc = txxmEntry.getKey();
			sb.append(tzmc);
			sb.append(GCTZTransfer.TZXM_SPLIT);
			List<TZXM> mTZXMs = txxmEntry.getValue();
			List<String> nrs = CollectionUtil.getFieldList(mTZXMs, "tznr", String.class);
			sb.append(StringUtil.join(nrs, GCTZTransfer.TZNR_SPLIT));
			sb.append(GCTZTransfer.GCTZ_SPLIT);
		}
		// Cuts the trailing entry separator; at least one group exists here because the list was
		// non-empty.
		return sb.substring(0, sb.length() - GCTZ_SPLIT.length());
	}

	/**
	 * An entry without the name separator yields an item with a name and no content. Only the part
	 * after the first separator is kept, e.g. "A：1：2" gives content "1". Duplicates are detected
	 * by the key "name-content".
	 */
	private static Map<String, TZXM> getTZXMStr2Map(String tzxmStr) {
		Map<String, TZXM> tzxmMap = new LinkedHashMap<>();
		if(StringUtil.isStringEmptyOrNull(tzxmStr)){
			return tzxmMap;
		}
		String[] tzxmStrs = tzxmStr.split(GCTZTransfer.GCTZ_SPLIT);
		for (String tzxmPair : tzxmStrs) {
			String[] strs = tzxmPair.split(TZXM_SPLIT);
			StringBuilder sb = new StringBuilder(10);
			TZXM tzxm = new TZXM();
			sb.append(strs[0]);
			tzxm.setTzmc(strs[0]);
			sb.append("-");
			if(strs.length > 1){
				tzxm.setTznr(strs[1]);
				sb.append(strs[1]);
			}
			String mKey = sb.toString();
			if(!tzxmMap.containsKey(mKey)){
				tzxmMap.put(mKey, tzxm);
			}
		}
		return tzxmMap;
	}

	/**
	 * 校验特征项是否未重复，列表中已有相同名称和内容的特征项时返回false
	 */
	public static boolean checkTZXM(List<TZXM> tzxms, TZXM check) {
		if(CollectionUtil.isEmpty(tzxms)){
			return true;
		}
		// Name and content must both match via sameStr; the first such item stops the scan.
		boolean find = false;
		for (TZXM tzxm : tzxms) {
			if(StringUtil.sameStr(tzxm.getTzmc(), check.getTzmc())){
				if(StringUtil.sameStr(tzxm.getTznr(), check.getTznr())){
					find = true;
					break;
				}
			}
		}
		return !find;
	}
}
