/*
 * Rewrites and maps cost-summary expression codes read from EQD import files. It keeps one mapping
 * table for the FJ variant and one for the XM variant, and every method picks between them with
 * the xm flag. init(xm) must run before the mapping methods: it reads that variant's XML file from
 * the import folder with XStream and stores the result in a static field, and the lookup methods
 * use that field with no null check. specialDeal does not use the tables; it rewrites expression
 * text with regular expressions, trying the variant rules first and then falling back to the
 * common rules.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.trans.util.CostTabType;
import com.drametia.mole.trans.util.Var;
import com.drametia.mole.trans.util.VarMapper;
import com.drametia.mole.trans.util.VarMapperManager;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 编码映射信息类
 */
@SuppressWarnings({ "rawtypes" })
public class EQDCostTabCodeMapUtil {

	/**
	 * VAR_MAP_FILE_NAME
	 */
	private final static String FJ_VAR_MAP_FILE_NAME = "eqdfjvarmap.xml";
	private final static String XM_VAR_MAP_FILE_NAME = "eqdxmvarmap.xml";
	// Per-variant tables stay null until getVarMapper loads the matching file, and are then shared
	// by every caller for the life of the class.
	private static VarMapperManager fjvarMapManager;
	private static VarMapperManager xmvarMapManager;
	// In each pattern, group 1 is the text before the target token; replaceRegex reads only group
	// 1, so the later groups do not affect the result.
	private static String SBF_REGEX = "(.*)设备购置费.FJGSBFHJ(.*)";
	private static String GF_REGEX = "(.*)GF(\\.)HJ(.*)";
	private static String GFQY_REGEX = "(.*)GF(\\.)HJ(.*)";
	private static String GFHJ_REGEX = "(.*)GF(\\.)GFHJ(.*)";
	private static String SBFHJ_REGEX = "(.*)设备购置费(\\.)HJ(.*)";
	private static String RGFJCHJ_REGEX = "(.*)人工费价差(\\.)HJ(.*)";
	private static String GK_SBFHJ_REGEX = "(.*)GK(\\.)设备购置费(\\.)HJ(.*)";
	private static String GK_FJGSBFHJ_REGEX = "(.*)GK(\\.)设备购置费(\\.)FJGSBF(.*)";
	private static String GK_RGFJCHJ_REGEX = "(.*)GK(\\.)人工费价差(\\.)HJ(.*)";
	private static String JGCLHJ_REGEX = "(.*)ZJHZ(\\.)JGCLSUM(.*)";
	
	private static VarMapperManager getVarMapperManager(boolean xm) {
		return xm?xmvarMapManager:fjvarMapManager;
	}
	
	private static String getConfigFile(boolean xm) {
		return xm?XM_VAR_MAP_FILE_NAME:FJ_VAR_MAP_FILE_NAME;
	}
	
	// Loads each variant at most once: if the table is already present nothing happens, and if the
	// file is missing or unreadable the field stays null, so a later call tries again.
	public static void init(boolean xm) {
		VarMapperManager varMapManager = getVarMapperManager(xm);
		if(varMapManager == null) {
			varMapManager = getVarMapper(xm);
			if(varMapManager != null) {
				varMapManager.init();
			}
		}
	}

	/**
	 * 描述： 多环境映射处理
	 */
	private static VarMapperManager getVarMapper(boolean xm) {
		// The folder path and the file name are joined with no separator added between them.
		String filePath = SystemPathInfo.getImportEQDfolder()+getConfigFile(xm);
		File file = new File(filePath);
		if(!file.exists()) {
			return null;
		}
		XStream xStream = new XStream();
		// Deserialization is limited to classes under the com.drametia package; the aliases below
		// let the XML use simple class names as element names and plain attribute names.
		xStream.allowTypesByWildcard(new String[] { "com.drametia.**" });
		xStream.setClassLoader(VarMapperManager.class.getClassLoader());
		xStream.alias(VarMapperManager.class.getSimpleName(), VarMapperManager.class);
		xStream.aliasField("folders", VarMapperManager.class, "folders");
		xStream.aliasField("mappers", VarMapperManager.class, "mappers");
		xStream.alias(CostTabType.class.getSimpleName(), CostTabType.class);
		xStream.aliasField("items", CostTabType.class, "items");
		xStream.aliasAttribute(CostTabType.class, "name", "name");
		xStream.aliasAttribute(CostTabType.class, "sumCode", "sumCode");
		xStream.alias(VarMapper.class.getSimpleName(), VarMapper.class);
		xStream.aliasAttribute(VarMapper.class, "env", "env");
		xStream.aliasField("vars", VarMapper.class, "vars");
		xStream.alias(Var.class.getSimpleName(), Var.class);
		xStream.aliasField("items", Var.class, "items");
		xStream.aliasAttribute(Var.class, "key", "key");
		xStream.aliasAttribute(Var.class, "value", "value");
		
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			if(xm) {
				// The static field is assigned here, so it is already set when init() then calls
				// init() on the returned object.
				xmvarMapManager =(VarMapperManager)xStream.fromXML(fis);
				return xmvarMapManager;
			}
			fjvarMapManager =(VarMapperManager)xStream.fromXML(fis);
			return fjvarMapManager;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(fis);
		}
		return null;
	}
	
	// Variant rules win only when they changed the text; otherwise the common rules run on the
	// original expr, so variant and common rewrites are never combined.
	public static String specialDeal(String code, String env, String expr, boolean xm) {
		if(!xm) {
			String localDeal = specialDealFJ(env, code, expr);
			if(localDeal != null) {
				return localDeal;
			}
		}else {
			String localDeal = specialDealXM(env, code, expr);
			if(localDeal != null) {
				return localDeal;
			}
		}
		return specialDealCommon(env, code, expr);
	}
	
	/**
	 * 描述： 福建特殊处理方式
	 */
	private static String specialDealFJ(String env, String code, String expr) {
		// Returns null both outside env ZJHZ and when the rewrite left expr unchanged, and that
		// null makes specialDeal fall back.
		String newExpr = null;
		if("ZJHZ".equals(env)) {
			newExpr = replaceRegex(GF_REGEX, "GF.HJ","GF.GF",expr);
		}
		return expr.equals(newExpr)?null:newExpr;
	}
	
	/**
	 * 描述： 厦门特殊处理方式
	 */
	private static String specialDealXM(String env, String code, String expr) {
		String newExpr = null;
		if("ZJHZ".equals(env)) {
			// The two rewrites are chained: GF.HJ becomes GF.GFQY first, then GF.GFHJ becomes
			// GF.GF, each applied to the result of the step before.
			newExpr = replaceRegex(GFQY_REGEX, "GF.HJ","GF.GFQY",expr);
			newExpr = replaceRegex(GFHJ_REGEX, "GF.GFHJ","GF.GF",newExpr);
			return expr.equals(newExpr)?null:newExpr;
		}
		if("QT".equals(env)) {
			newExpr = replaceRegex(JGCLHJ_REGEX, "ZJHZ.JGCLSUM","JGSUM",expr);
			return expr.equals(newExpr)?null:newExpr;
		}
		return null;
	}
	
	private static String specialDealCommon(String env, String code, String expr) {
		String newExpr = null;
		// Example: in env GF, 'GK.设备购置费.HJ' has an empty group 1, so replaceFirst over the whole
		// string gives 'SBF'. Unlike the variant rules, this returns the text even when nothing
		// matched.
		if("GF".equals(env)) {
			newExpr = replaceRegex(GK_SBFHJ_REGEX, "GK.设备购置费.HJ","SBF",expr);
			newExpr = replaceRegex(GK_FJGSBFHJ_REGEX, "GK.设备购置费.FJGSBF","FJGSBF",newExpr);
			newExpr = replaceRegex(GK_RGFJCHJ_REGEX, "GK.人工费价差.HJ","RGFJC",newExpr);
			return newExpr;
		}
		if("ZJHZ".equals(env)) {
			newExpr = replaceRegex(RGFJCHJ_REGEX, "人工费价差.HJ","RGFJC",expr);
			newExpr = replaceRegex(SBFHJ_REGEX, "设备购置费.HJ","SBF",newExpr);
			newExpr = replaceRegex(SBF_REGEX, "设备购置费.FJGSBFHJ","FJGSBF",newExpr);
			return newExpr;
		}
		return expr;
	}
	
	/**
	 * 描述： 根据正则表达式将expr处理后返回
	 * regex 正则表达式，replaced 需要替换的字符串  replace替换后的字符串 expr 需要处理的原始字符串
	 */
	private static String replaceRegex(String regex, String replaced, String replace, String expr) {
		// Because (.*) is greedy, group 1 ends just before the last match of the target, so only
		// the last occurrence is replaced. With GF_REGEX, 'A.GF.HJ+B.GF.HJ' gives group 1
		// 'A.GF.HJ+B.' and the result 'A.GF.HJ+B.GF.GF'. replaced is read as a regular expression,
		// so its dots match any character.
		Pattern priceReferPattern = Pattern.compile(regex);
		Matcher amparerMacher = priceReferPattern.matcher(expr);
		if(amparerMacher.find()) {
			String replaceBefore = amparerMacher.group(1);
			String replaceAfter = expr.substring(replaceBefore.length());
		    replaceAfter = replaceAfter.replaceFirst(replaced, replace);
		    return expr.substring(0, replaceBefore.length())+replaceAfter;
		}
		return expr;
	}
	
	/**
	 * 描述： 根据环境变量和造价汇总取映射后的值
	 * code 原始编码 例如 ZJF.HJ
	 * env 环境
	 */
	public static String mapCode(String code, String env, boolean xm) {
		// Throws NullPointerException if init(xm) has not loaded this variant's table, and the
		// same holds for the other lookups below.
		return getVarMapperManager(xm).mapCode(code, env);
	}

	/**
	 * 描述： 默认映射
	 */
	public static String mapCode(String code, boolean xm) {
		return getVarMapperManager(xm).mapCode(code);
	}
	
	/**
	 * 描述： 添加映射代码
	 */
	public static void addMapCode(String code, String env, String mapCode, boolean xm) {
		VarMapperManager varMapperManager = getVarMapperManager(xm);
		// Nothing is added when the env has no var map; an existing entry for the same code is
		// replaced.
		Map<String,Var> map = varMapperManager.getVarMap(env);
		if(map == null) {
			return;
		}
		Var var = new Var();
		var.setKey(code);
		var.setValue(mapCode);
		map.put(code, var);
	}
	
	/**
	 * 描述： 获得定额映射的值 
	 */
	public static String getMapExpr(String exprVar,String env, boolean xm){
		// Keeps only the right element of the pair that getMapValue returns.
		return getVarMapperManager(xm).getMapValue(exprVar, env).right();
	}
	
	/**
	 * 描述： 根据环境变量获得造价汇总
	 */
	public static String getCostTabSumCode(String env, boolean xm){
		return getVarMapperManager(xm).getCostTabsumCode(env);
	}

	public static boolean hasEnv(String token, boolean xm) {
		VarMapperManager varMapperManager = getVarMapperManager(xm);
		return varMapperManager.contains(token);
	}
	
}
